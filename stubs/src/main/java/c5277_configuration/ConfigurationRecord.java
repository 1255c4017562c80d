// Replacement of the outside configuration library (c5277_configuration): one numbered configuration value.
package c5277_configuration;

public class ConfigurationRecord
{
    protected int id;
    protected String value;

    public int get_id() {return id;}
    public String get_value() {return value;}
}
