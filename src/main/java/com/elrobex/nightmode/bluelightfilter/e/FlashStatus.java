/*
 * Result of opening a flash backend, stored in FlashController.status.
 */
package com.elrobex.nightmode.bluelightfilter.e;

public enum FlashStatus {
    OK,             // 正常
    NOT_EXIST,      // 找不到
    USING           // 无法操作（可能正被其他应用使用）
}
