/*
 * Hands each build event to plugins. registerPlugins appends them to one list, and each Fire
 * method walks that list in registration order. The same event object goes to every plugin, so a
 * later plugin sees what earlier ones set on it.
 */
package kd.fi.ai.builder.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.fi.ai.builder.plugin.events.AddCustFieldEventArgs;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.InitBillInfoEventArgs;
import kd.fi.ai.builder.plugin.events.IsProfitOrLossRowEventArgs;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;

/**
 * Hands each build event to every registered plugin, in the order they were registered.
 */
public class BuildVchPlugProxy {

	private final List<IBuildVchPlugin> plugins = new ArrayList<>();

	/**
	 * Appends without checking for duplicates, so a plugin registered twice gets each event twice.
	 */
	public void registerPlugins(List<IBuildVchPlugin> plugins) {
		this.plugins.addAll(plugins);
	}

	/**
	 * Nothing is caught, so an exception from one plugin ends the loop and later plugins never get
	 * the event.
	 */
	public void FireInitBillInfo(InitBillInfoEventArgs e) {
		for (IBuildVchPlugin plugin : plugins)
			plugin.InitBillInfo(e);
	}

	public void FireBuildBillFilter(BuildBillFilterEventArgs e) {
		for (IBuildVchPlugin plugin : plugins)
			plugin.BuildBillFilter(e);
	}

	public void FireAddCustFields(AddCustFieldEventArgs e) {
		for (IBuildVchPlugin plugin : plugins)
			plugin.AddCustFields(e);
	}

	public void FireIsProfitOrLossRow(IsProfitOrLossRowEventArgs e) {
		for (IBuildVchPlugin plugin : plugins)
			plugin.IsProfitOrLossRow(e);
	}

	public void fireValidataVoucher(ValidateVoucherEventArgs e) {
		for (IBuildVchPlugin plugin : plugins)
			plugin.validataVoucher(e);
	}
}
