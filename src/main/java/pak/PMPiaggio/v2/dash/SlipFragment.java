/*
 * Tile with no code of its own; SimpleValueFragment's default branch shows one decimal.
 */
package pak.PMPiaggio.v2.dash;

public class SlipFragment extends SimpleValueFragment
{
}
