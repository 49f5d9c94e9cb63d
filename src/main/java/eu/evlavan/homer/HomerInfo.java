/*
 * Immutable holder, filled once in the constructor, of a name, a version string, an int project
 * version, a Connection and a UUID string, read back through getters.
 */
package eu.evlavan.homer;

public class HomerInfo
{
    private final String name;
    private final String version;
    private final int projectVersion;
    private final String uuid;
    private final Connection connection;

    /**
     * The argument order puts connection before uuid, unlike the field order, so callers must pass
     * them in that order.
     */
    public HomerInfo(String name, String version, int projectVersion,
            Connection connection, String uuid)
    {
        this.name = name;
        this.version = version;
        this.projectVersion = projectVersion;
        this.connection = connection;
        this.uuid = uuid;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public int getProjectVersion()
    {
        return projectVersion;
    }

    public String getUUID()
    {
        return uuid;
    }
}
