package com.FenteFen.QSShareDefinition.ShareRemoteController;

/**
 * Conference room state the box reports with its monitor and sync tips.
 */
public class CConfRoomInfo {
}
