// Replacement of the outside device-library API (c5277_interfaces): a message an inform script sends to a user.
package c5277_interfaces.scenarios.info.messages;

public class Message
{
    private long user_id;
    private String text;

    public Message(long l_user_id, String l_text)
    {
        user_id = l_user_id;
        text = l_text;
    }

    public long get_user_id() {return user_id;}
    public String get_text() {return text;}
}
