/*
 * Tile whose SimpleValueFragment branch multiplies by 2.352 when GblPref.UNITMEASURE is true.
 */
package pak.PMPiaggio.v2.dash;

public class FuelInstFragment extends SimpleValueFragment
{
}
