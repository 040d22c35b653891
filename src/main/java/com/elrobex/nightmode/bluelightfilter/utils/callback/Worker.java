/*
 * Abstract task; subclasses put the work to run in execute.
 */
package com.elrobex.nightmode.bluelightfilter.utils.callback;

/**
 * 执行任务
 *
 */
public abstract class Worker {

    protected abstract void execute();

}
