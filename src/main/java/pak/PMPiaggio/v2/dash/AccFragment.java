/*
 * Tile shown with two decimals by SimpleValueFragment's AccFragment branch.
 */
package pak.PMPiaggio.v2.dash;

public class AccFragment extends SimpleValueFragment
{
}
