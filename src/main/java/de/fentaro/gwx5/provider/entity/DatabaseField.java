/*
 * Describes one SQLite column by name and declared type, with a flag named inner_db_field.
 * Equality and hashing use only the name, so separate instances with the same name match in sets
 * such as entity keys. DATEINT columns are created as INTEGER.
 */
package de.fentaro.gwx5.provider.entity;

public class DatabaseField {

    public final String name;
    public final String type;
    public final boolean inner_db_field;

    public DatabaseField(String name, String type) {
        this(name, type, false);
    }

    public DatabaseField(String name, String type, boolean inner_db_field) {
        super();
        this.name = name;
        this.type = type;
        this.inner_db_field = inner_db_field;
    }

    @Override
    public int hashCode() {
        // Hashing only the name keeps hashCode consistent with equals.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (other instanceof DatabaseField)
            return this.name.equals(((DatabaseField) other).name);
        // For any object that is not a DatabaseField, this falls back to identity and returns
        // false.
        return super.equals(other);
    }

    @Override
    public String toString() {
        return name;
    }

    public String getSQLiteType() {
        // Every type other than DATEINT passes through unchanged.
        if (type.equals("DATEINT"))
            return "INTEGER";
        return type;
    }
}
