/* Stand-in for Tencent IM SDK (old TIM API, IMSDK 4.x), which is not served: in-process, messages kept in memory. */
package com.tencent.imsdk;

import com.tencent.imsdk.ext.group.TIMGroupSelfInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Groups with their members (id to role, 400 owner, 300 admin, 200 member) and receive options. */
public class TIMGroupManager {
    private static final TIMGroupManager INSTANCE = new TIMGroupManager();
    private static final int OWNER = 400;

    private final Map<String, Map<String, Long>> groups = new HashMap<>();
    private final Map<String, TIMGroupReceiveMessageOpt> receiveOpts = new HashMap<>();

    public static TIMGroupManager getInstance() {
        return INSTANCE;
    }

    public static class CreateGroupParam {
        private final String type;
        private final String name;
        private String groupId;
        private TIMGroupAddOpt addOption = TIMGroupAddOpt.TIM_GROUP_ADD_AUTH;
        private List<TIMGroupMemberInfo> members = new ArrayList<>();

        public CreateGroupParam(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public TIMGroupAddOpt getAddOption() {
            return addOption;
        }

        public void setAddOption(TIMGroupAddOpt addOption) {
            this.addOption = addOption;
        }

        public List<TIMGroupMemberInfo> getMembers() {
            return members;
        }

        public void setMembers(List<TIMGroupMemberInfo> members) {
            this.members = members;
        }
    }

    public static class ModifyMemberInfoParam {
        private final String groupId;
        private final String identifier;
        private TIMGroupReceiveMessageOpt receiveMessageOpt;

        public ModifyMemberInfoParam(String groupId, String identifier) {
            this.groupId = groupId;
            this.identifier = identifier;
        }

        public TIMGroupReceiveMessageOpt getReceiveMessageOpt() {
            return receiveMessageOpt;
        }

        public void setReceiveMessageOpt(TIMGroupReceiveMessageOpt opt) {
            this.receiveMessageOpt = opt;
        }
    }

    private static String key(String groupId, String identifier) {
        return groupId + "/" + identifier;
    }

    public void createGroup(CreateGroupParam param, TIMValueCallBack<String> callBack) {
        String self = TIMManager.getInstance().getLoginUser();
        String groupId;
        synchronized (this) {
            groupId = param.groupId != null && !param.groupId.isEmpty() ? param.groupId : "@TGS#" + (groups.size() + 1);
            if (groups.containsKey(groupId)) {
                TIMManager.post(() -> callBack.onError(10025, "group id already used"));
                return;
            }
            Map<String, Long> members = new LinkedHashMap<>();
            members.put(self, (long) OWNER);
            for (TIMGroupMemberInfo m : param.members) {
                members.put(m.getUser(), m.getRole());
            }
            groups.put(groupId, members);
        }
        TIMManager.post(() -> callBack.onSuccess(groupId));
    }

    public void modifyGroupOwner(String groupId, String identifier, TIMCallBack callBack) {
        String self = TIMManager.getInstance().getLoginUser();
        synchronized (this) {
            Map<String, Long> members = groups.get(groupId);
            if (members == null) {
                TIMManager.post(() -> callBack.onError(10010, "group not found"));
                return;
            }
            Long role = members.get(self);
            if (role == null || role != OWNER || !members.containsKey(identifier)) {
                TIMManager.post(() -> callBack.onError(10007, "no permission"));
                return;
            }
            members.put(self, 200L);
            members.put(identifier, (long) OWNER);
        }
        TIMManager.post(callBack::onSuccess);
    }

    /** Joins a group the server made (a live room's chat room) as the signed-in account. */
    public void applyJoinGroup(String groupId, String reason, TIMCallBack callBack) {
        String self = TIMManager.getInstance().getLoginUser();
        synchronized (this) {
            groups.computeIfAbsent(groupId, k -> new LinkedHashMap<>()).putIfAbsent(self, 200L);
        }
        TIMManager.post(callBack::onSuccess);
    }

    /** The server's side (its REST API): the members of a group it keeps are these users. */
    public synchronized void importGroupMembers(String groupId, Collection<String> users) {
        Map<String, Long> members = groups.computeIfAbsent(groupId, k -> new LinkedHashMap<>());
        members.keySet().retainAll(users);
        for (String user : users) {
            members.putIfAbsent(user, 200L);
        }
    }

    synchronized boolean isMember(String groupId, String user) {
        Map<String, Long> members = groups.get(groupId);
        return members != null && members.containsKey(user);
    }

    /**
     * This always reports success, even for a group that is not known, unlike the real SDK, which
     * fails for a group that does not exist.
     */
    public void quitGroup(String groupId, TIMCallBack callBack) {
        String self = TIMManager.getInstance().getLoginUser();
        synchronized (this) {
            Map<String, Long> members = groups.get(groupId);
            if (members != null) {
                members.remove(self);
            }
        }
        TIMManager.post(callBack::onSuccess);
    }

    /**
     * The info carries only the receive option, whereas the real SDK's self info also gives the
     * member's role and join time.
     */
    public void getSelfInfo(String groupId, TIMValueCallBack<TIMGroupSelfInfo> callBack) {
        String self = TIMManager.getInstance().getLoginUser();
        TIMGroupReceiveMessageOpt opt;
        synchronized (this) {
            opt = receiveOpts.get(key(groupId, self));
        }
        com.tencent.imsdk.ext.group.TIMGroupReceiveMessageOpt recv = opt == null
                ? com.tencent.imsdk.ext.group.TIMGroupReceiveMessageOpt.ReceiveAndNotify
                : com.tencent.imsdk.ext.group.TIMGroupReceiveMessageOpt.valueOf(opt.name());
        TIMManager.post(() -> callBack.onSuccess(new TIMGroupSelfInfo(recv)));
    }

    public void modifyMemberInfo(ModifyMemberInfoParam param, TIMCallBack callBack) {
        synchronized (this) {
            if (param.receiveMessageOpt != null) {
                receiveOpts.put(key(param.groupId, param.identifier), param.receiveMessageOpt);
            }
        }
        TIMManager.post(callBack::onSuccess);
    }
}
