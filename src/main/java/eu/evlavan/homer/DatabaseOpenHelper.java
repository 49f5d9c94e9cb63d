/*
 * Creates and migrates the SQLite database that stores server connections, resource download
 * progress and proxy settings. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when
 * the stored version is below 10.
 */
package eu.evlavan.homer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 10;
    private static final String DATABASE_NAME = "homer.db";

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("homer", "creating database...");
        // New installs get the full version 10 schema directly, including every column that
        // onUpgrade adds step by step.
        db.execSQL("CREATE TABLE `connections`(`id` INTEGER PRIMARY KEY,`name` TEXT,`lanAddress` TEXT,`wanAddress` TEXT,`password` TEXT,`color` INTEGER, `lastConnection` INTEGER, `favpanels` TEXT, `upnpEnabled` INTEGER, `lastPanelId` TEXT, `homerVersion` TEXT, `deviceUUID` TEXT, `projectVersion` INTEGER, `associatedWiFi` TEXT, `autoConnect` INTEGER, `workWithFavorites` INTEGER, `remoteAccessMode` INTEGER, `proxySupport` INTEGER, `resourcesVersion` TEXT)");
        db.execSQL("CREATE TABLE `resources`(`version` TEXT, `currentCount` INTEGER, `completed` INTEGER)");
        db.execSQL("CREATE TABLE `proxy` (`deviceUUID` TEXT,`url` TEXT,`primaryProxyIp` TEXT,`primaryProxyPort` INTEGER,`secondaryProxyIp` TEXT,`secondaryProxyPort` INTEGER,`proxyLogin` TEXT,`proxyPassword` TEXT,`proxyEnabled` INTEGER,`proxyAlias` TEXT)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("homer", "upgrading database...");

        if (newVersion > oldVersion) {
            // No case breaks before 9, so each upgrade runs its own step and every later one. From
            // version 7, for example, the cases for 7, 8 and 9 add proxySupport, resourcesVersion
            // and proxyAlias. A version 11 step needs a new case after 9, with the break moved to
            // it.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE `connections` ADD COLUMN `deviceUUID` TEXT");
                case 2:
                    db.execSQL("ALTER TABLE `connections` ADD COLUMN `projectVersion` INTEGER");
                case 3:
                    db.execSQL("ALTER TABLE `connections` ADD COLUMN `associatedWiFi` TEXT");
                    db.execSQL("ALTER TABLE `connections` ADD COLUMN `autoConnect` INTEGER");
                case 4:
                    db.execSQL("ALTER TABLE `connections` ADD COLUMN `workWithFavorites` INTEGER");
                case 5:
                    db.execSQL("ALTER TABLE `connections` ADD COLUMN `remoteAccessMode` INTEGER");
                    // The proxy table is created here without proxyEnabled and proxyAlias; the
                    // cases for 6 and 9 add them later, so upgraded and new installs end with the
                    // same columns.
                    db.execSQL("CREATE TABLE `proxy` (`deviceUUID` TEXT,`url` TEXT,`primaryProxyIp` TEXT,`primaryProxyPort` INTEGER,`secondaryProxyIp` TEXT,`secondaryProxyPort` INTEGER,`proxyLogin` TEXT,`proxyPassword` TEXT)");
                case 6:
                    db.execSQL("ALTER TABLE `proxy` ADD COLUMN `proxyEnabled` INTEGER");
                case 7:
                    db.execSQL("ALTER TABLE `connections` ADD COLUMN `proxySupport` INTEGER");
                case 8:
                    db.execSQL("ALTER TABLE `connections` ADD COLUMN `resourcesVersion` TEXT");
                case 9:
                    db.execSQL("ALTER TABLE `proxy` ADD COLUMN `proxyAlias` TEXT");
                    break;
                // Any old version without a case loses all stored data: the three tables are
                // dropped and rebuilt by onCreate.
                default:
                    Log.e("homer", "Unknown version " + oldVersion + ". Creating new database.");
                    db.execSQL("DROP TABLE IF EXISTS `connections`");
                    db.execSQL("DROP TABLE IF EXISTS `resources`");
                    db.execSQL("DROP TABLE IF EXISTS `proxy`");
                    onCreate(db);
                    break;
            }
        }
    }
}
