/*
 * 平台替身（stand-in for the platform）：请求上下文，只有当前用户。
 */
package kd.bos.context;

public class RequestContext {

    /**
     * One instance is shared by every thread here, whereas the platform's RequestContext.get()
     * returns the context of the current request.
     */
    private static final RequestContext CONTEXT = new RequestContext();

    private volatile long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
