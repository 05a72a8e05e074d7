// Stand-in for Hub's client library: DTO of a dashboard.
package jetbrains.jetpass.rest.dto;

public class DashboardJSON extends IdItemJSON {
    private String name;
    private String data;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
