package com.lanteza.wms.module;

/**
 * The core module; its logger carries the stream's play and stop events.
 */
public class ModuleCore
{
}
