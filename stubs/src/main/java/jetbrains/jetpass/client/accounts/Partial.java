// Stand-in for Hub's client library: field selections for Hub requests; the transport may ignore them (whole items come back).
package jetbrains.jetpass.client.accounts;

import java.util.List;
import java.util.stream.Collectors;
import jetbrains.jetpass.client.FieldPartial;

public class Partial<T> {
    private final String name;
    private final List<Partial<?>> fields;

    protected Partial(String name, Partial<?>[] fields) { this.name = name; this.fields = List.of(fields); }

    public String getName() { return name; }
    public List<Partial<?>> getFields() { return fields; }

    // Hub's "fields" syntax, e.g. id,login,profile(email(email,verified))
    @Override public String toString() {
        String inner = fields.stream().map(Partial::toString).collect(Collectors.joining(","));
        return name == null ? inner : fields.isEmpty() ? name : name + "(" + inner + ")";
    }

    static <T> Partial<T> f(String name, Partial<?>... fields) { return new Partial<>(name, fields); }

    public static FieldPartial<User> user(Partial<?>... fields) { return FieldPartial.of(fields); }
    public static FieldPartial<UserGroup> userGroup(Partial<?>... fields) { return FieldPartial.of(fields); }
    public static FieldPartial<ProjectTeam> projectTeam(Partial<?>... fields) { return FieldPartial.of(fields); }
    public static FieldPartial<Role> role(Partial<?>... fields) { return FieldPartial.of(fields); }
    public static FieldPartial<ProjectRole> projectRole(Partial<?>... fields) { return FieldPartial.of(fields); }
    public static FieldPartial<OrganizationRole> organizationRole(Partial<?>... fields) { return FieldPartial.of(fields); }
    public static FieldPartial<Service> service(Partial<?>... fields) { return FieldPartial.of(fields); }
    public static FieldPartial<Project> project(Partial<?>... fields) { return FieldPartial.of(fields); }
    public static FieldPartial<Resource> resource(Partial<?>... fields) { return FieldPartial.of(fields); }
    public static FieldPartial<Permission> permission(Partial<?>... fields) { return FieldPartial.of(fields); }
    public static FieldPartial<Dashboard> dashboard(Partial<?>... fields) { return FieldPartial.of(fields); }

    public static final class User {
        private User() {}
        public static final Partial<User> ID = f("id");
        public static final Partial<User> LOGIN = f("login");
        public static final Partial<User> NAME = f("name");
        public static final Partial<User> BANNED = f("banned");
        public static final Partial<User> BAN_BADGE = f("banBadge");
        public static final Partial<User> GUEST = f("guest");
        public static Partial<User> PROFILE(Partial<?>... fields) { return f("profile", fields); }
        public static Partial<User> TRANSITIVE_GROUPS(Partial<?>... fields) { return f("transitiveGroups", fields); }
        public static Partial<User> ORGANIZATIONS(Partial<?>... fields) { return f("organizations", fields); }
        public static Partial<User> TRANSITIVE_TEAMS(Partial<?>... fields) { return f("transitiveTeams", fields); }
        public static Partial<User> DETAILS(Partial<?>... fields) { return f("details", fields); }
        public static Partial<User> ALIASES(Partial<?>... fields) { return f("aliases", fields); }
        public static Partial<User> FAVORITE_PROJECTS(Partial<?>... fields) { return f("favoriteProjects", fields); }
        public static Partial<User> HELPDESK_PROJECT_SETTINGS(Partial<?>... fields) { return f("helpdeskProjectSettings", fields); }
        public static Partial<User> USER_TYPE(Partial<?>... fields) { return f("userType", fields); }
        public static Partial<User> TWO_FACTOR_AUTHENTICATION(Partial<?>... fields) { return f("twoFactorAuthentication", fields); }
        public static Partial<User> WEBAUTHN_DEVICE(Partial<?>... fields) { return f("webauthnDevice", fields); }
        public static final Partial<User> REQUIRED_TWO_FACTOR_AUTHENTICATION = f("requiredTwoFactorAuthentication");
    }

    public static final class Profile {
        private Profile() {}
        public static Partial<Profile> EMAIL(Partial<?>... fields) { return f("email", fields); }
        public static Partial<Profile> LOCALE(Partial<?>... fields) { return f("locale", fields); }
        public static Partial<Profile> ATTRIBUTES(Partial<?>... fields) { return f("attributes", fields); }
    }

    public static final class Email {
        private Email() {}
        public static final Partial<Email> EMAIL = f("email");
        public static final Partial<Email> VERIFIED = f("verified");
    }

    public static final class Locale {
        private Locale() {}
        public static final Partial<Locale> LANGUAGE = f("language");
    }

    public static final class ProfileAttribute {
        private ProfileAttribute() {}
        public static Partial<ProfileAttribute> PROTOTYPE(Partial<?>... fields) { return f("prototype", fields); }
        public static final Partial<ProfileAttribute> VALUE = f("value");
    }

    public static final class ProfileAttributePrototype {
        private ProfileAttributePrototype() {}
        public static final Partial<ProfileAttributePrototype> NAME = f("name");
        public static final Partial<ProfileAttributePrototype> TYPE = f("type");
    }

    public static final class UserGroup {
        private UserGroup() {}
        public static final Partial<UserGroup> ID = f("id");
        public static Partial<UserGroup> ALIASES(Partial<?>... fields) { return f("aliases", fields); }
        public static final Partial<UserGroup> NAME = f("name");
        public static final Partial<UserGroup> DESCRIPTION = f("description");
        public static final Partial<UserGroup> ICON_URL = f("iconUrl");
        public static final Partial<UserGroup> AUTO_JOIN = f("autoJoin");
        public static final Partial<UserGroup> ALL_USERS = f("allUsers");
        public static final Partial<UserGroup> REGISTERED_USERS = f("registeredUsers");
        public static Partial<UserGroup> ORGANIZATIONS(Partial<?>... fields) { return f("organizations", fields); }
    }

    public static final class Alias {
        private Alias() {}
        public static final Partial<Alias> ID = f("id");
        public static final Partial<Alias> ACTION = f("action");
    }

    public static final class Organization {
        private Organization() {}
        public static final Partial<Organization> ID = f("id");
        public static final Partial<Organization> KEY = f("key");
        public static final Partial<Organization> NAME = f("name");
        public static final Partial<Organization> DESCRIPTION = f("description");
        public static final Partial<Organization> ICON_URL = f("iconUrl");
        public static Partial<Organization> PROJECTS(Partial<?>... fields) { return f("projects", fields); }
    }

    public static final class ProjectTeam {
        private ProjectTeam() {}
        public static final Partial<ProjectTeam> ID = f("id");
        public static final Partial<ProjectTeam> NAME = f("name");
        public static Partial<ProjectTeam> PROJECT(Partial<?>... fields) { return f("project", fields); }
        public static Partial<ProjectTeam> ALIASES(Partial<?>... fields) { return f("aliases", fields); }
        public static Partial<ProjectTeam> USERS(Partial<?>... fields) { return f("users", fields); }
        public static Partial<ProjectTeam> OWN_USERS(Partial<?>... fields) { return f("ownUsers", fields); }
        public static Partial<ProjectTeam> GROUPS(Partial<?>... fields) { return f("groups", fields); }
        public static Partial<ProjectTeam> PROJECT_ROLES(Partial<?>... fields) { return f("projectRoles", fields); }
    }

    public static final class Details {
        private Details() {}
        public static final Partial<Details> ID = f("id");
    }

    public static final class Project {
        private Project() {}
        public static final Partial<Project> ID = f("id");
        public static final Partial<Project> NAME = f("name");
        public static final Partial<Project> GLOBAL = f("global");
        public static final Partial<Project> ICON = f("icon");
        public static final Partial<Project> DASHBOARD = f("dashboard");
        public static Partial<Project> TEAM(Partial<?>... fields) { return f("team", fields); }
        public static Partial<Project> PROJECT_ROLES(Partial<?>... fields) { return f("projectRoles", fields); }
        public static Partial<Project> RESOURCES(Partial<?>... fields) { return f("resources", fields); }
    }

    public static final class ProjectHelpdeskSettings {
        private ProjectHelpdeskSettings() {}
        public static Partial<ProjectHelpdeskSettings> PARENT(Partial<?>... fields) { return f("parent", fields); }
    }

    public static final class UserType {
        private UserType() {}
        public static final Partial<UserType> ID = f("id");
    }

    public static final class TwoFactorAuthentication {
        private TwoFactorAuthentication() {}
        public static final Partial<TwoFactorAuthentication> ENABLED = f("enabled");
    }

    public static final class WebauthnDevice {
        private WebauthnDevice() {}
        public static final Partial<WebauthnDevice> ENABLED = f("enabled");
    }

    public static final class OrganizationRole {
        private OrganizationRole() {}
        public static final Partial<OrganizationRole> ID = f("id");
        public static Partial<OrganizationRole> ROLE(Partial<?>... fields) { return f("role", fields); }
        public static Partial<OrganizationRole> OWNER(Partial<?>... fields) { return f("owner", fields); }
        public static Partial<OrganizationRole> ORGANIZATION(Partial<?>... fields) { return f("organization", fields); }
    }

    public static final class Role {
        private Role() {}
        public static final Partial<Role> ID = f("id");
        public static final Partial<Role> NAME = f("name");
        public static final Partial<Role> DESCRIPTION = f("description");
        public static Partial<Role> ALIASES(Partial<?>... fields) { return f("aliases", fields); }
        public static Partial<Role> PERMISSIONS(Partial<?>... fields) { return f("permissions", fields); }
    }

    public static final class Permission {
        private Permission() {}
        public static final Partial<Permission> ID = f("id");
    }

    public static final class AuthorityHolder {
        private AuthorityHolder() {}
        public static final Partial<AuthorityHolder> ID = f("id");
    }

    public static final class ProjectRole {
        private ProjectRole() {}
        public static final Partial<ProjectRole> ID = f("id");
        public static Partial<ProjectRole> ROLE(Partial<?>... fields) { return f("role", fields); }
        public static Partial<ProjectRole> OWNER(Partial<?>... fields) { return f("owner", fields); }
        public static Partial<ProjectRole> PROJECT(Partial<?>... fields) { return f("project", fields); }
    }

    public static final class Service {
        private Service() {}
        public static final Partial<Service> ID = f("id");
        public static final Partial<Service> SECRET = f("secret");
        public static final Partial<Service> BASE_URLS = f("baseUrls");
    }

    public static final class KeyStore {
        private KeyStore() {}
        public static final Partial<KeyStore> ID = f("id");
        public static final Partial<KeyStore> NAME = f("name");
        public static Partial<KeyStore> DATA(Partial<?>... fields) { return f("data", fields); }
    }

    public static final class KeyStoreData {
        private KeyStoreData() {}
        public static final Partial<KeyStoreData> BYTES = f("bytes");
        public static final Partial<KeyStoreData> PASSWORD = f("password");
    }

    public static final class Certificate {
        private Certificate() {}
        public static final Partial<Certificate> ID = f("id");
        public static final Partial<Certificate> NAME = f("name");
        public static final Partial<Certificate> DATA = f("data");
        public static final Partial<Certificate> DISABLED = f("disabled");
    }

    public static final class Resource {
        private Resource() {}
        public static final Partial<Resource> ID = f("id");
        public static final Partial<Resource> KEY = f("key");
        public static Partial<Resource> ALIASES(Partial<?>... fields) { return f("aliases", fields); }
        public static Partial<Resource> PROJECT(Partial<?>... fields) { return f("project", fields); }
    }

    public static final class Dashboard {
        private Dashboard() {}
        public static final Partial<Dashboard> ID = f("id");
        public static final Partial<Dashboard> DATA = f("data");
    }
}
