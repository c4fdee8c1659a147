/*
 * Two int constants under the 0x7f10 prefix, one per name.
 */
package call.nav;

public final class IdRes {
    public static final int call_matching = 0x7f100000;
    public static final int call_ppdl = 0x7f100001;
}
