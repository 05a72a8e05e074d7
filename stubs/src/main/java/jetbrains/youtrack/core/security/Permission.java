// Stand-in for the host's permission set: an enum-like class (both name() and getName() are used by callers).
package jetbrains.youtrack.core.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Permission {
    public enum Operation { READ, CREATE, UPDATE, DELETE }

    private static final Map<String, Permission> ALL = new LinkedHashMap<>();

    public static final Permission ADMIN_READ_APP = new Permission("ADMIN_READ_APP", "Read Settings", "Application", Operation.READ, true);
    public static final Permission ADMIN_UPDATE_APP = new Permission("ADMIN_UPDATE_APP", "Update Settings", "Application", Operation.UPDATE, true, ADMIN_READ_APP);
    public static final Permission READ_USER = new Permission("READ_USER", "Read User", "User", Operation.READ, true);
    public static final Permission UPDATE_USER = new Permission("UPDATE_USER", "Update User", "User", Operation.UPDATE, true, READ_USER);
    public static final Permission READ_USERGROUP = new Permission("READ_USERGROUP", "Read Group", "UserGroup", Operation.READ, true);
    public static final Permission UPDATE_USERGROUP = new Permission("UPDATE_USERGROUP", "Update Group", "UserGroup", Operation.UPDATE, true, READ_USERGROUP);
    public static final Permission READ_PROJECT = new Permission("READ_PROJECT", "Read Project", "Project", Operation.READ, false);
    public static final Permission UPDATE_PROJECT = new Permission("UPDATE_PROJECT", "Update Project", "Project", Operation.UPDATE, false, READ_PROJECT);
    public static final Permission READ_ISSUE = new Permission("READ_ISSUE", "Read Issue", "Issue", Operation.READ, false);
    public static final Permission CREATE_ISSUE = new Permission("CREATE_ISSUE", "Create Issue", "Issue", Operation.CREATE, false, READ_ISSUE);
    public static final Permission UPDATE_ISSUE = new Permission("UPDATE_ISSUE", "Update Issue", "Issue", Operation.UPDATE, false, READ_ISSUE);
    public static final Permission DELETE_ISSUE = new Permission("DELETE_ISSUE", "Delete Issue", "Issue", Operation.DELETE, false, UPDATE_ISSUE);
    public static final Permission READ_COMMENT = new Permission("READ_COMMENT", "Read Comment", "IssueComment", Operation.READ, false, READ_ISSUE);
    public static final Permission CREATE_COMMENT = new Permission("CREATE_COMMENT", "Add Comment", "IssueComment", Operation.CREATE, false, READ_COMMENT);
    public static final Permission DELETE_NOT_OWN_COMMENT = new Permission("DELETE_NOT_OWN_COMMENT", "Delete Not Own Comment", "IssueComment", Operation.DELETE, false, READ_COMMENT);
    public static final Permission READ_ATTACHMENT = new Permission("READ_ATTACHMENT", "Read Attachment", "IssueAttachment", Operation.READ, false, READ_ISSUE);
    public static final Permission CREATE_ATTACHMENT = new Permission("CREATE_ATTACHMENT", "Add Attachment", "IssueAttachment", Operation.CREATE, false, READ_ATTACHMENT);
    public static final Permission READ_WORK_ITEM = new Permission("READ_WORK_ITEM", "Read Work Item", "IssueWorkItem", Operation.READ, false, READ_ISSUE);
    public static final Permission UPDATE_WORK_ITEM = new Permission("UPDATE_WORK_ITEM", "Update Work Item", "IssueWorkItem", Operation.UPDATE, false, READ_WORK_ITEM);
    public static final Permission READ_ARTICLE = new Permission("READ_ARTICLE", "Read Article", "Article", Operation.READ, false);
    public static final Permission CREATE_ARTICLE = new Permission("CREATE_ARTICLE", "Create Article", "Article", Operation.CREATE, false, READ_ARTICLE);
    public static final Permission READ_REPORT = new Permission("READ_REPORT", "Read Report", "Report", Operation.READ, false);
    public static final Permission UPDATE_WATCH_FOLDER = new Permission("UPDATE_WATCH_FOLDER", "Update Tag", "WatchFolder", Operation.UPDATE, false);
    public static final Permission READ_VISIBILITY = new Permission("READ_VISIBILITY", "Read Limited Visibility", "Visibility", Operation.READ, false, READ_ISSUE);

    private final String name;
    private final String visibleName;
    private final String persistentClass;
    private final Operation operation;
    private final boolean global;
    private final List<Permission> impliedPermissions;

    private Permission(String name, String visibleName, String persistentClass, Operation operation, boolean global, Permission... implied) {
        this.name = name;
        this.visibleName = visibleName;
        this.persistentClass = persistentClass;
        this.operation = operation;
        this.global = global;
        this.impliedPermissions = Arrays.asList(implied);
        ALL.put(name, this);
    }

    public static Permission[] values() { return ALL.values().toArray(new Permission[0]); }

    public static Permission valueOf(String name) {
        Permission p = ALL.get(name);
        if (p == null) throw new IllegalArgumentException("No permission " + name);
        return p;
    }

    public String name() { return name; }
    public String getName() { return name; }
    public String getKey() { return "JetBrains.YouTrack." + name; }
    public String getVisibleName() { return visibleName; }
    public String getDescription() { return visibleName + " (" + persistentClass + ")"; }
    public Operation getOperation() { return operation; }
    public boolean isGlobal() { return global; }
    public String getPersistentClass() { return persistentClass; }
    public List<Permission> getImpliedPermissions() { return new ArrayList<>(impliedPermissions); }

    @Override
    public String toString() { return name; }
}
