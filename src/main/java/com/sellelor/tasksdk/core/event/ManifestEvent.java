/*
 * Callback interfaces for manifest results. They cover create, update, delete, list and single
 * loads, member changes, per-user properties, folder ordering and the boolean from onCanShowConf.
 * IManifestEvent joins all twelve, so a single listener can take every manifest result. Each
 * callback pairs an int with a ReturnData whose payload type varies by operation.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.ILocal;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;

import java.util.List;

public class ManifestEvent {

    public interface IManifestEvent extends IManifestCreateEvent, IMainListLoadEvent, IManifestUpdateEvent, IManifestDeleteEvent, IManifestListLoadEvent, IMFMembersLoadEvent, IMFPersonalPropertyEvent, IManifestMemEvent, IManifestLoadEvent,IManifestListManagerLoadEvent,IFolderManifestOrderUpdateEvent, ICanShowConfEvent{}

    public interface IManifestCreateEvent {
        void onManifestCreate(int requestId, ReturnData<Manifest> returnData);
    }

    public interface IManifestUpdateEvent {
        /**
         * A full update delivers the Manifest, while a property update delivers only an
         * UpdateReturnValue.
         */
        void onMfUpdate(int requestId, ReturnData<Manifest> returnData);
        /**
         * 修改项目属性回调
         */
        void onMfPropUpdate(int requestId, ReturnData<UpdateReturnValue> returnData);
    }

    public interface IManifestDeleteEvent {
        void onManifestDelete(int requestId, ReturnData<String> returnData);
    }

    public interface IManifestListLoadEvent {
        /**
         * Both list loads deliver ILocal items rather than Manifest, so a listener must check the
         * concrete type before casting.
         */
        void onMfListLoad(int requestId, ReturnData<List<ILocal>> returnData);
    }

    public interface IMFMembersLoadEvent {
        /**
         * The int is named errCode here, and in the main-list and single loads, while other
         * callbacks in this file name the same position requestId.
         */
        void onMFMembersLoad(int errCode, ReturnData<List<Member>> listReturnData);
    }

    public interface IMainListLoadEvent {
        void onMainListLoad(int errCode, ReturnData<List<ILocal>> listReturnData);
    }

    public interface IManifestLoadEvent {
        void onManifestLoad(int errCode, ReturnData<Manifest> listReturnData);
    }

    public interface IManifestMemEvent {
        /**
         * Adding members delivers an UpdateReturnValue holding a long array, while removal and
         * quitting deliver the MfMemRelation.
         */
        void onMfMemAdd(int requestId, ReturnData<UpdateReturnValue<long[]>> returnData);
        void onMfMemDel(int requestId, ReturnData<MfMemRelation> returnData);
        void onMfMemQuit(int requestId, ReturnData<MfMemRelation> returnData);
    }

    /**
     * Three per-user property changes, each delivered as an untyped UpdateReturnValue and told
     * apart only by the method called.
     */
    public interface IMFPersonalPropertyEvent {
        void onMfUpdateDisturb(int requestId, ReturnData<UpdateReturnValue> returnData);
        void onMfUpdateFolder(int requestId, ReturnData<UpdateReturnValue> returnData);
        void onMfUpdateOrder(int requestId, ReturnData<UpdateReturnValue> returnData);
    }

    public interface IManifestListManagerLoadEvent {
        /**
         * Delivers a list of Member rather than manifests.
         */
        void onManifestListManagerLoad(int requestId, ReturnData<List<Member>> returnData);
    }

    public interface IFolderManifestOrderUpdateEvent {
        void onFolderManifestOrderUpdate(int requestId, ReturnData<List<Manifest>> returnData);
    }

    public interface ICanShowConfEvent {
        /**
         * The result arrives as a boxed Boolean inside ReturnData.
         */
        void onCanShowConf(int requestId, ReturnData<Boolean> returnData);
    }
}
