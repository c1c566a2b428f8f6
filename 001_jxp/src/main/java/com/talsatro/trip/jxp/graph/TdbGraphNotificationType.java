package com.talsatro.trip.jxp.graph;

/**
 * Graph system notification types.
 */
public enum TdbGraphNotificationType {
  
  /**
   * Path snapshot notification.
   * 
   */
  PATH_SNAPSHOT
  
}
