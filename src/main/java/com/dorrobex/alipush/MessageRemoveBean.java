/*
 * An ORMLite table message_remove with MessageBean's columns; ORMLite uses the empty constructor
 * to build rows when reading.
 */
package com.dorrobex.alipush;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 缓存的已删除消息：未设置通知删除回调时删除的通知
 */
@DatabaseTable(tableName = "message_remove")
public class MessageRemoveBean extends MessageBean {

    public MessageRemoveBean() {
    }

    public MessageRemoveBean(String messageid, String content) {
        super(messageid, content);
    }
}
