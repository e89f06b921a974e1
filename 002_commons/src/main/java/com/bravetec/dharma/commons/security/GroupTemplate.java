/*
 * Describes a user group by a name and a Capabilities value, and tests any IGroup for the built-in
 * group names. Groups order and match on name alone, so two templates with the same name but
 * different capabilities compare equal.
 */
package com.bravetec.dharma.commons.security;

/**
 * A group given by name and capabilities, and the tests for the built-in groups.
 */
public class GroupTemplate implements IGroup {

    private static final long serialVersionUID = 1L;

    public static final GroupTemplate ADMIN_TEMPL = new GroupTemplate("ADMINISTRATOR", new Capabilities(511));

    private final String name;
    private final Capabilities capabilities;

    public GroupTemplate(String name, Capabilities capabilities) {
        this.name = name;
        this.capabilities = capabilities;
    }

    public String getName() {
        return name;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public int compareTo(IGroup other) {
        return name.compareTo(other.getName());
    }

    public static boolean isAdminGroup(IGroup group) {
        // The administrator name is taken from ADMIN_TEMPL, so the constant and this test cannot
        // disagree.
        return isNamed(group, ADMIN_TEMPL.name);
    }

    public static boolean isAuditorGroup(IGroup group) {
        return isNamed(group, "AUDITOR");
    }

    public static boolean isPromoterGroup(IGroup group) {
        return isNamed(group, "PROMOTER");
    }

    public static boolean isEverybodyGroup(IGroup group) {
        return isNamed(group, "EVERYBODY");
    }

    private static boolean isNamed(IGroup group, String name) {
        // A null group, or a group with a null name, gives false; the match is case-sensitive, so
        // "auditor" is not the auditor group.
        return group != null && name.equals(group.getName());
    }
}
