/*
 * Tile shown with no decimals by SimpleValueFragment's RPMFragment branch.
 */
package pak.PMPiaggio.v2.dash;

public class RPMFragment extends SimpleValueFragment
{
}
