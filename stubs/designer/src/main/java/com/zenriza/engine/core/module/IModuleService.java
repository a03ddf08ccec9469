// Stand-in for a service of the designer (none is registered in the stand-in).
package com.zenriza.engine.core.module;

public interface IModuleService {
}
