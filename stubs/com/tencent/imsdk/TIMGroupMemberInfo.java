/* Stand-in for Tencent IM SDK (old TIM API, IMSDK 4.x), which is not served: in-process, messages kept in memory. */
package com.tencent.imsdk;

public class TIMGroupMemberInfo {
    private final String user;
    private long role = 200;

    public TIMGroupMemberInfo(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public long getRole() {
        return role;
    }

    public void setRole(long role) {
        this.role = role;
    }
}
