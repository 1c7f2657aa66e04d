/*
 * 平台替身（stand-in for the platform）：事务，按线程管理。
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /**
     * 开启新事务：本线程此后的 DB 操作在其中进行，直至 close
     */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        HANDLES.get().push(handle);
        return handle;
    }

    /**
     * 本线程当前的事务，没有时为 null
     */
    public static TXHandle current() {
        return HANDLES.get().peek();
    }

    static void end(TXHandle handle) {
        HANDLES.get().remove(handle);
    }
}
