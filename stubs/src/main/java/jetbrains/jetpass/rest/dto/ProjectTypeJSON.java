// Stand-in for Hub's client library: the type of a project.
package jetbrains.jetpass.rest.dto;

import jetbrains.jetpass.api.security.ProjectType;

public class ProjectTypeJSON extends IdItemJSON implements ProjectType {
}
