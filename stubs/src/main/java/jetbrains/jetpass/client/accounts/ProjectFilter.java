// Stand-in for Hub's client library: the project list query (ProjectClient.filter()), which may include archived projects.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.Filter;

public class ProjectFilter extends Filter {
    public ProjectFilter archived(boolean archived) { extra.put("archived", Boolean.toString(archived)); return this; }
    public Boolean getArchived() { String a = extra.get("archived"); return a == null ? null : Boolean.valueOf(a); }
}
