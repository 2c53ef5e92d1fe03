/*
 * Tile whose SimpleValueFragment branch divides by 1.61 when GblPref.UNITMEASURE is true.
 */
package pak.PMPiaggio.v2.dash;

public class SpeedFragment extends SimpleValueFragment
{
}
