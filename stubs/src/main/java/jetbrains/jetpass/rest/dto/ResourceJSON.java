// Stand-in for Hub's client library: DTO of a resource (a service's part of a project).
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.security.Resource;

public class ResourceJSON extends IdItemJSON implements Resource {
    private String key;
    private String name;
    private String type;
    private String homeUrl;
    private ServiceJSON service;
    private ProjectJSON project;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getHomeUrl() { return homeUrl; }
    public void setHomeUrl(String homeUrl) { this.homeUrl = homeUrl; }
    public ServiceJSON getService() { return service; }
    public void setService(ServiceJSON service) { this.service = service; }
    public ProjectJSON getProject() { return project; }
    public void setProject(ProjectJSON project) { this.project = project; }
}
