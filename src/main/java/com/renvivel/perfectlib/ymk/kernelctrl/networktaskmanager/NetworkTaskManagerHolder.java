/*
 * Creates the single NetworkTaskManager and SdkInitHandler lazily through holder classes, whose
 * static initializers run once on first access. The manager's initializer obtains its handler
 * through getInitDomainHandler, so the manager and that getter always share the same
 * SdkInitHandler instance.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager;

import com.renvivel.common.network.NetworkTaskManager;

public final class NetworkTaskManagerHolder {
    private NetworkTaskManagerHolder() {
    }

    public static NetworkTaskManager get() {
        return ManagerHolder.manager;
    }

    public static SdkInitHandler getInitDomainHandler() {
        return InitDomainHandlerHolder.handler;
    }

    static final class InitDomainHandlerHolder {
        static final SdkInitHandler handler = new SdkInitHandler();

        private InitDomainHandlerHolder() {
        }
    }

    static final class ManagerHolder {
        static final NetworkTaskManager manager;

        static {
            manager = new NetworkTaskManager(getInitDomainHandler());
        }

        private ManagerHolder() {
        }
    }
}
