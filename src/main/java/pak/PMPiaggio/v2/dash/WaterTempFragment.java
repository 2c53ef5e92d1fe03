/*
 * Tile converted to Fahrenheit by SimpleValueFragment when GblPref.UNITMEASURE is true.
 */
package pak.PMPiaggio.v2.dash;

public class WaterTempFragment extends SimpleValueFragment
{
}
