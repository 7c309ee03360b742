/*
 * Holds one user's six text fields; only id, name and department have getters here.
 */
package com.valbetor.ht_ydt.lib;

/**
 * The logged-in user as users.php returns it, all fields as text.
 */
public class User {

    String id, name, password, department, authority, status;

    /**
     * Arguments go in field order and are stored as given, with no check for null or empty.
     */
    public User(String id, String name, String password, String department, String authority, String status) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.department = department;
        this.authority = authority;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDepartment() {
        return department;
    }
}
