/*
 * Server-response holder for a privacy group's id, name and isDefault value.
 */
package renlario.client.protocol.responsecontainers;

public class PrivacyGroup {
    // numeric; a negative id is a privacy group
    public String id;
    public String name;
    public int isDefault;
}
