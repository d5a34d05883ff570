package com.sellelor.tasksdk.core.entity;

import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;
import com.sellelor.tasksdk.core.entity.internal.MfMemInternal;
import com.sellelor.tasksdk.core.entity.internal.MfThirdInternal;

import java.util.List;

/**
 * 第三方清单创建结果：清单、清单成员关系及第三方关联
 */
public class MfThirdCreateResult {
    public ManifestInternal manifestInternal;
    public List<MfMemInternal> mfMemInternalList;
    public MfThirdInternal mfThirdInternal;

    public MfThirdCreateResult(ManifestInternal manifestInternal, List<MfMemInternal> mfMemInternalList, MfThirdInternal mfThirdInternal) {
        this.manifestInternal = manifestInternal;
        this.mfMemInternalList = mfMemInternalList;
        this.mfThirdInternal = mfThirdInternal;
    }

    @Override
    public String toString() {
        return "MfThirdCreateResult{" +
                "manifestInternal=" + manifestInternal +
                ", mfMemInternalList=" + mfMemInternalList +
                ", mfThirdInternal=" + mfThirdInternal +
                '}';
    }
}
