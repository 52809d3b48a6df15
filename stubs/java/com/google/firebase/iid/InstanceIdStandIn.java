/*
 * Stand-in for Google's FCM token service (the Instance ID back end that
 * FirebaseMessaging.getToken() asks), because it can't be reached here. firebase-messaging takes
 * its token from the Firebase component FirebaseInstanceIdInternal (firebase-iid-interop) when
 * one is registered; this registrar supplies one that makes a token on this machine, once per
 * FirebaseApp. The manifest's ComponentDiscoveryService names it (meta-data
 * "com.google.firebase.components:com.google.firebase.iid.InstanceIdStandIn").
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class InstanceIdStandIn implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        return Collections.<Component<?>>singletonList(
                Component.builder(FirebaseInstanceIdInternal.class).factory(c -> new Token()).build());
    }

    private static class Token implements FirebaseInstanceIdInternal {
        private final String _Id = UUID.randomUUID().toString();

        @Override
        public String getId() {
            return _Id;
        }

        @Override
        public String getToken() {
            return "standin-" + _Id;
        }

        @Override
        public Task<String> getTokenTask() {
            return Tasks.forResult(getToken());
        }

        @Override
        public void deleteToken(String senderId, String scope) {
        }

        @Override
        public void addNewTokenListener(NewTokenListener listener) {
        }
    }
}
