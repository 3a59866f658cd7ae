package com.bralatix.app.bean;

/**
 * The item an OrderDetailsItem refers to. Only the type is used; it holds no data of its own.
 */
public class MessagesItem {
}
