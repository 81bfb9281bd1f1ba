package renlario.client.protocol.responsecontainers;

/**
 * Plain holder for one advanced option's public fields from a server response; nothing here
 * validates or fills them.
 */
public class AdvancedOption {
    public int id;
    public String parentId;
    public int enabled;
    public String menuName;
    public String inputCaption;
    public String softKey;
    public String inputDefault;
    public int sessionLevel;
    public String actionToken;
    public String disabledMessage;
}
