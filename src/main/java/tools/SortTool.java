package tools;

import com.alrera.launcherpro.Pac;
import com.alrera.launcherpro.Properties;

import java.util.Comparator;
import java.util.List;

/**
 * Orders app lists by Properties.gridProp.sortMethod: 0 label A-Z, 1 label Z-A, 2 most launched
 * first, 3 newest install first. Labels are the shown (custom) labels, compared ignoring case.
 */
public class SortTool {

    public static final int SORT_BY_ALPH = 0;
    public static final int SORT_BY_ALPH_REV = 1;
    public static final int SORT_BY_USAGE = 2;
    public static final int SORT_BY_INSTALL_DATE = 3;

    private static final Comparator<Pac> BY_LABEL = Comparator.comparing(Pac::getCustomLabel, String.CASE_INSENSITIVE_ORDER);

    /**
     * Sorts in place by the current sort method. Apps it ranks equal are ordered by label, then
     * by package and activity, so the result does not depend on the order before.
     */
    public static void sortStringExchange(List<Pac> pacs) {
        sortStringExchange(pacs, false);
    }

    /**
     * Sorts in place by the current sort method. With keepOrderOnTies, apps the method ranks equal
     * keep their current order: after a launch under the usage sort only the launched app moves
     * up among apps of equal count.
     */
    public static void sortStringExchange(List<Pac> pacs, boolean keepOrderOnTies) {
        Comparator<Pac> order;
        switch (Properties.gridProp.sortMethod) {
            case SORT_BY_ALPH_REV:
                order = BY_LABEL.reversed();
                break;
            case SORT_BY_USAGE:
                order = Comparator.comparingInt((Pac p) -> p.usageCounter).reversed();
                break;
            case SORT_BY_INSTALL_DATE:
                order = Comparator.comparingInt((Pac p) -> p.installationDate).reversed();
                break;
            default:
                order = BY_LABEL;
                break;
        }
        if (!keepOrderOnTies) {
            order = order.thenComparing(BY_LABEL).thenComparing(p -> p.name + "/" + p.cpName);
        }
        // List.sort is stable, and a Vector sorts while holding its lock
        pacs.sort(order);
    }
}
