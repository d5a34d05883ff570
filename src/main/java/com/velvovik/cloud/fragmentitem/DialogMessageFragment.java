/*
 * Empty BaseFragment subclass that adds no members or behaviour of its own.
 */
package com.velvovik.cloud.fragmentitem;

import com.velvovik.library.fragment.BaseFragment;

public class DialogMessageFragment extends BaseFragment {
}
