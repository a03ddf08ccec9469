// Stand-in for the designer's JDBC module helper: holds the module services a server bean loads with.
package com.zenriza.libraries.management.util;

import com.drarara.xdi.designer.core.services.IBaseModuleProvider;
import com.zenriza.engine.core.module.IModuleService;

public class ModuleJDBCHelper {

	private final IBaseModuleProvider moduleProvider;
	private final IModuleService moduleService;

	public ModuleJDBCHelper(IBaseModuleProvider moduleProvider, IModuleService moduleService) {
		this.moduleProvider = moduleProvider;
		this.moduleService = moduleService;
	}
}
