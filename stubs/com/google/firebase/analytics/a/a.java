package com.google.firebase.analytics.a;

/**
 * Stand-in for the analytics connector interface that b_2 implements.
 */
public interface a {
}
