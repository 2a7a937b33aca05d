/*
 * Base for setup commands. It fixes the SetupCommandType at construction and carries an id and a
 * flag for including endpoint properties.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

public abstract class SetupCommand {

	private String commandId;
	private final SetupCommandType commandType;
	private boolean shouldIncludeEndpointProperties;

	public SetupCommand(SetupCommandType commandType) {
		this.commandType = commandType;
	}

	/**
	 * Unchecked cast to the caller's inferred type, so chaining keeps the subclass type. A
	 * mismatched target type throws ClassCastException at the call site.
	 */
	public <T extends SetupCommand> T withCommandId(String commandId) {
		setCommandId(commandId);
		return (T) this;
	}

	public SetupCommandType getCommandType() {
		return commandType;
	}

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	public boolean isShouldIncludeEndpointProperties() {
		return shouldIncludeEndpointProperties;
	}

	public void setShouldIncludeEndpointProperties(boolean shouldIncludeEndpointProperties) {
		this.shouldIncludeEndpointProperties = shouldIncludeEndpointProperties;
	}
}
