/*
 * Storage contract used by the commands and by Main, filled at startup with a MySQL or a YAML
 * implementation chosen by the "Data type" setting. Mutating methods return true on success.
 */
package me.TelnoVel;

import java.util.List;

public interface DataType {
    public boolean checkIfTableExist();

    public void createTable();
    public boolean isPasswordAndUserCorrect(String username, String password);
    /**
     * Main compares the result with the joining name and disconnects the player when they differ,
     * showing the returned name.
     */
    public String getRealname(String paprastas);

    public boolean registerUser(String username, String ip, String password);
    public boolean changePassword(String username, String password);
    public boolean unregister(String username);
    public boolean userExist(String username);
    public boolean IPExist(String ip);
    public String getIP(String username);
    public List<String> getAllUsers(String ip);

    public int getIPCount(String ip);
}
