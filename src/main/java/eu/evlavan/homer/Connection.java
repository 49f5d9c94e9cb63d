/*
 * Stores one saved server connection: its addresses, passwords, last-seen state, remote access and
 * proxy settings, and a list of favourite panel IDs. A non-empty temporary password overrides the
 * stored one. Favourites are held privately and are exchanged as a single comma-separated string
 * through getFavPanels and setFavPanels.
 */
package eu.evlavan.homer;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.whproxy.ProxySetting;

import java.util.ArrayList;

public class Connection {
    public long id;
    public String name = "";
    public String lanAddress = "";
    public String wanAddress = "";
    public String password = "";
    public String temporaryPassword = "";
    public boolean upnpEnabled = false;
    public int color = 0;
    public long lastConnectionTime = -1; // -1 nigdy nie poaczony
    public String lastKnownIP = "";
    public int lastAddressType = AddressType.UNKNOW;
    public int lastInterface = -1;

    public int errorCount = 0; // czy cigle pada
    public int triesCount = 0; // czy jakkolwiek działa

    public boolean canUpdateLanAddress = true;

    public String getCurrentPassword() {
        // A non-empty temporary password wins; otherwise the stored password is returned, which
        // may be empty.
        return ((temporaryPassword.length() > 0) ? temporaryPassword : password);
    }

    public boolean hasPasswordSet() {
        return ((password.length() > 0) || (temporaryPassword.length() > 0));
    }

    public String homerVersion = "";
    public String deviceUUID = "";
    public int projectVersion = 0;
    public String associatedWiFi = "";
    public boolean autoConnect = false;
    public String lastPanelID = "";
    private final ArrayList<String> favPanelsId = new ArrayList<>();
    public boolean workWithFavorites = false;

    public ServerRemoteAccessMode remoteAccessMode = ServerRemoteAccessMode.DISABLED;
    public boolean proxySupport = false;
    public ProxySetting proxySetting;

    public String resourcesVersion = "";

    public boolean mdnsConnection = false;

    /**
     * Returns false and leaves the list unchanged if an equal ID is already present, so IDs added
     * here stay unique.
     */
    public boolean addFav(String panelId) {
        for (String tempPanelID : favPanelsId) {
            if (tempPanelID.equals(panelId)) {
                return false;
            }
        }

        favPanelsId.add(new String(panelId));
        return true;
    }

    public boolean removeFav(String panelId) {
        for (String tempPanelID : favPanelsId) {
            if (tempPanelID.equals(panelId)) {
                // The return right after the removal means the for-each iterator is never advanced
                // past the modified list.
                favPanelsId.remove(tempPanelID);
                return true;
            }
        }

        return false;
    }

    public boolean hasFavPanel(String panelId) {
        for (String tempPanelID : favPanelsId) {
            if (tempPanelID.equals(panelId))
                return true;
        }

        return false;
    }

    public String getFavPanels() {
        String result = "";

        for (String tempPanelID : favPanelsId) {
            result += tempPanelID + ",";
        }

        // Drops the trailing comma, so [a, b] gives "a,b" and an empty list gives "".
        if (result.length() > 1)
            result = result.substring(0, result.length() - 1);

        return result;
    }

    public void setFavPanels(String value) {
        favPanelsId.clear();
        // Empty pieces from leading or doubled commas are skipped, so ",a,,b" restores [a, b].
        // Unlike addFav, repeated IDs in the string are all kept.
        String[] idTab = value.split(",");
        for (int i = 0; i < idTab.length; i++) {
            if (idTab[i].length() > 0)
                favPanelsId.add(idTab[i]);
        }
    }
}
