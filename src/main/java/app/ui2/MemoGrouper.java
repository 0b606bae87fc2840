package app.ui2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoContentHolder;
import net.lanmenex.common.bean.memo.MemoInformationType;
import net.lanmenex.common.util.Utils;

/**
 * Groups the memos of a packet by type for the memo box, counts the unseen ones per type, and
 * links loaded content holders to their memos.
 */
public final class MemoGrouper {

    private MemoGrouper() {
    }

    private static void addTo(ConcurrentMap<MemoInformationType, List<MemoAggregation>> groups, MemoAggregation memo) {
        // ConcurrentHashMap takes no null key, so memos without a type are left out.
        if (memo == null || memo.getMemoInformation() == null || memo.getMemoInformation().getMemoInformationType() == null) {
            return;
        }
        List<MemoAggregation> group = groups.get(memo.getMemoInformation().getMemoInformationType());
        if (group == null) {
            group = new ArrayList<>();
            groups.put(memo.getMemoInformation().getMemoInformationType(), group);
        }
        // a memo found in both lists is kept once
        if (!group.contains(memo)) {
            group.add(memo);
        }
    }

    /**
     * Received memos of every type, plus the plain memos the employee sent (the plain list shows a
     * sent memo with its recipients; requests sent by the employee are not theirs to approve). The
     * PLAIN group is always present, even empty, so the plain section and its new message button
     * can be reached. Under lock, unseenByType is refilled with the ids of the memos that are new
     * for the employee, one set per type.
     */
    public static ConcurrentMap<MemoInformationType, List<MemoAggregation>> groupByType(List<MemoAggregation> received,
            List<MemoAggregation> sent, String employeeCode, Map unseenByType, Object lock) {
        ConcurrentMap<MemoInformationType, List<MemoAggregation>> groups = new ConcurrentHashMap<>();
        groups.put(MemoInformationType.PLAIN, new ArrayList<>());
        if (received != null) {
            for (MemoAggregation memo : received) {
                addTo(groups, memo);
            }
        }
        if (sent != null) {
            for (MemoAggregation memo : sent) {
                if (memo != null && memo.getMemoInformation() != null
                        && memo.getMemoInformation().getMemoInformationType() == MemoInformationType.PLAIN) {
                    addTo(groups, memo);
                }
            }
        }
        synchronized (lock) {
            unseenByType.clear();
            for (Map.Entry<MemoInformationType, List<MemoAggregation>> entry : groups.entrySet()) {
                Set<Long> unseen = new HashSet<>();
                for (MemoAggregation memo : entry.getValue()) {
                    if (Utils.isMessageNewForEmployee(memo, employeeCode)) {
                        unseen.add(memo.getMemoInformation().getId());
                    }
                }
                unseenByType.put(entry.getKey(), unseen);
            }
        }
        return groups;
    }

    /**
     * Gives each content holder the memo it belongs to: the one whose id is the holder's memoRefId.
     */
    private static void linkContent(List<MemoAggregation> memos, List<MemoContentHolder> holders) {
        if (memos == null || holders == null) {
            return;
        }
        for (MemoContentHolder holder : holders) {
            for (MemoAggregation memo : memos) {
                if (memo.getMemoInformation() != null && memo.getMemoInformation().getId() == holder.getMemoRefId()) {
                    holder.setMemoAggregation(memo);
                    break;
                }
            }
        }
    }

    public static void linkVacationContent(List<MemoAggregation> memos, List<MemoContentHolder> holders) {
        linkContent(memos, holders);
    }

    public static void linkBankTypeContent(List<MemoAggregation> memos, List<MemoContentHolder> holders) {
        linkContent(memos, holders);
    }

    /** used for both work shift types */
    public static void linkWorkShiftContent(List<MemoAggregation> memos, List<MemoContentHolder> holders) {
        linkContent(memos, holders);
    }

    public static void linkSpecialEventContent(List<MemoAggregation> memos, List<MemoContentHolder> holders) {
        linkContent(memos, holders);
    }

    public static void linkPeriodicContent(List<MemoAggregation> memos, List<MemoContentHolder> holders) {
        linkContent(memos, holders);
    }
}
