package com.cisco.iot.swp.device.sdk.custom;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.utils.HelperMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GwDeviceConfigCache class updates the caches based on new inputs/payload received from the server.
 * <p>
 * The application needs to pass the incoming payload to the API of this class to update the
 * following caches:<br>
 * 1. Device key and deviceName:deviceType to device and to deviceId, and deviceId back to device key.<br>
 * 2. Versions of the received commands.<br>
 * </p>
 */
public class GwDeviceConfigCache {

	// Cache maintains active devices, key = gwDevicekey, value = active device
	protected Map<String, GwConnectedDevice> keyToDeviceMapping;

	// Cache maintains active devices, key = deviceName:deviceType, value = active device
	protected Map<String, GwConnectedDevice> nameTypeToDeviceMapping;

	// Cache maintains active devices, key = gwDevicekey, value = uuid of the device
	protected Map<String, String> keyToDeviceDbId;

	// Cache maintains active devices, key = deviceName:deviceType, value = deviceId (of the device stored in db)
	protected Map<String, String> nameTypeToDeviceDbId;

	// Cache maintains active devices, key = deviceId value = gwDevicekey to retrieve object from keyToDeviceMapping.
	protected Map<String, String> dbIdToDevicekey;

	// Cache maintains the last received version per command type
	// (create_devices/remove_devices and extra supported commands).
	protected Map<String, String> versionDeviceConf;
	
	/**
	 * Extra commands whose "-1" version reInit restores. Null after the default constructor until
	 * a command is added.
	 */
	protected List<String> extraSupportedCommands;

	/**
	 * Overwritten by every create, remove or update payload, together with gatewayUuid.
	 */
	protected String gatewayId;

	protected String gatewayUuid;

	/**
	 * Guards the six maps and the gateway fields. Create, remove and reInit take the write lock,
	 * and the single-value getters take the read lock.
	 */
	protected ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	private static final Logger logger = LoggerFactory.getLogger(GwDeviceConfigCache.class);

	/**
	 * Default Constructor
	 */
	public GwDeviceConfigCache() {
		extraSupportedCommands = null;
		keyToDeviceMapping = new HashMap<String, GwConnectedDevice>();
		nameTypeToDeviceMapping = new HashMap<String, GwConnectedDevice>();
		keyToDeviceDbId = new HashMap<String, String>();
		nameTypeToDeviceDbId = new HashMap<String, String>();
		dbIdToDevicekey = new HashMap<String, String>();
		versionDeviceConf = new HashMap<String, String>();
		
		// "-1" marks a command that has never been received. reInit restores the same value.
		versionDeviceConf.put(EnumCmdType.CREATEDEVICES.toString(), "-1");
		versionDeviceConf.put(EnumCmdType.REMOVEDEVICES.toString(), "-1");
	}

	/**
	 * Constructor to add custom command to cache.
	 * @param supportedCommands Supported custom commands created in addition to create_devices
	 * and remove_devices
	 */
	public GwDeviceConfigCache(List<String>supportedCommands) {
		// Runs the default constructor first, so the two built-in commands hold "-1" before any
		// extra ones are added.
		this();
		// Non-null even when the argument is null, unlike with the default constructor.
		extraSupportedCommands = new ArrayList<>();
		if (supportedCommands != null) {
			supportedCommands.forEach(command -> {
				extraSupportedCommands.add(command);
				// A command listed twice is added to the list twice but has only one version
				// entry.
				versionDeviceConf.put(command,"-1");
			});
		}
	}

	/**
	 * Adds the devices of a create_devices payload to the caches.
	 * <p>
	 * @param devConfig the device object containing device info to be updated in local cache.
	 * @return statusCollection String representing the status of create device.<br>
	 * gw:gatewayUuid,<br>
	 * created:deviceName->deviceType,<br>
	 * failed:deviceName->deviceType,<br>
	 * @throws IoTDeviceSDKCommonException when payload is not appropriate<br>
	 *
	 */
	public String createDevices(DeviceConfiguration<? extends GwConnectedDevice> devConfig) throws IoTDeviceSDKCommonException {
		if (devConfig == null) {
			logger.error("Cannot update cache using null device configuration");
			throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.INVALID_DEVICE_CONFIGURATION);
		}

		// getCommand() is dereferenced directly, so a null command throws NullPointerException
		// rather than the SDK exception.
		String configType = devConfig.getCommand();
		if (!configType.equals(EnumCmdType.CREATEDEVICES.toString())) {
			throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.NOT_VALID_COMMAND_FOR_CREATE_DEVICES);
		}

		logger.info("initializing the device configuration cache...");
		// The lock is taken only after the command check, so a rejected payload leaves the cache
		// and gateway fields untouched.
		readWriteLock.writeLock().lock();
		try {
			// A null gatewayId throws here, before any device is added. The finally block still
			// releases the lock.
			gatewayId = HelperMethods.checkNotNull(devConfig.getGatewayId());
			gatewayUuid = devConfig.getUuid();
			String confId = devConfig.getConfId();

			logger.info("Device configuration type : [{}] version: [{}]",
					configType, confId);
			StringBuilder statusMessage = new StringBuilder();
			// Status format example: "gw:u1,created:lamp->bulb,failed:null->bulb,". Every entry,
			// including the last, ends with a comma.
			statusMessage.append("gw:"+gatewayUuid+",");
			List<? extends GwConnectedDevice> connectedDevices = devConfig.getDevices();

			for (GwConnectedDevice cDevice: connectedDevices) {
				// A device missing deviceId, name or type is reported as failed and skipped. The
				// rest of the payload still applies. The uuid is not checked.
				try {
					HelperMethods.checkNotNull(cDevice.getDeviceId());
					HelperMethods.checkNotNull(cDevice.getName());
					HelperMethods.checkNotNull(cDevice.getType());
				} catch (IoTDeviceSDKCommonException e) {
					logger.info("Adding device to configuration name : {} type: {} key : {} failed.",
							cDevice.getName(), cDevice.getType(), cDevice.getKey());
					statusMessage.append("failed:"+cDevice.getName()+"->"+cDevice.getType()+",");
					continue;
				}

				logger.info("Adding device to configuration name : [{}] type: [{}]", 
						cDevice.getName(), cDevice.getType(), cDevice.getKey());

				logger.info("Adding device to configuration uuid : [{}] id: [{}]", 
						cDevice.getKey());			
				// Updating caches
				keyToDeviceMapping.put(cDevice.getKey(), cDevice);
				// Each accepted device is written to all five maps. A repeated uuid or name:type
				// overwrites the earlier entry in the maps keyed by it.
				nameTypeToDeviceMapping.put(getNameTypeKey(cDevice.getName(),
						cDevice.getType()), cDevice);
				// Since getKey() returns the uuid, this maps the uuid to itself.
				keyToDeviceDbId.put(cDevice.getKey(), cDevice.getUuid());
				nameTypeToDeviceDbId.put(getNameTypeKey(cDevice.getName(),
						cDevice.getType()), cDevice.getDeviceId());
				dbIdToDevicekey.put(cDevice.getDeviceId(), cDevice.getKey());
				// Update configuration version
				versionDeviceConf.put(configType, confId);
				// The version is set inside the loop. An empty or all-failed payload therefore
				// keeps the previous version.
				statusMessage.append("created:"+cDevice.getName()+"->"+cDevice.getType()+",");
			}
			return statusMessage.toString();
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the devices of a remove_devices payload from the caches.
	 * A device without deviceId is looked up in the cache by name and type.
	 * @param devConfig the device object containing devices to be removed from the local cache.
	 * @return statusCollection String representing the status of remove device.<br>
	 * gw:gatewayUuid,<br>
	 * removed:deviceName->deviceType,<br>
	 * failed:deviceName->deviceType,<br>
	 * @throws IoTDeviceSDKCommonException when payload is not appropriate<br>
	 *
	 */
	public String removeDevices(DeviceConfiguration<? extends GwConnectedDevice> devConfig)
			throws IoTDeviceSDKCommonException {
		
		if (devConfig == null) {
			logger.error("Cannot update cache using null device configuration");
			throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.INVALID_DEVICE_CONFIGURATION);
		}

		String configType = devConfig.getCommand();
		if (!configType.equals(EnumCmdType.REMOVEDEVICES.toString())) {
			throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.NOT_VALID_COMMAND_FOR_REMOVE_DEVICES);
		}

		// As in createDevices, the lock is taken only after the command check.
		readWriteLock.writeLock().lock();
		try {
			logger.info("initializing the device configuration cache...");

			// A null gatewayId throws before any device is removed.
			gatewayId = HelperMethods.checkNotNull(devConfig.getGatewayId());
			gatewayUuid = devConfig.getUuid();
			String confId = devConfig.getConfId();

			logger.info("Device configuration type : [{}] version: [{}]",
					configType, confId);

			StringBuilder statusMessage = new StringBuilder();
			statusMessage.append("gw:"+gatewayUuid+",");
			List<? extends GwConnectedDevice> connectedDevices = devConfig.getDevices();

			for (GwConnectedDevice cDevice: connectedDevices) {
				logger.info("Removing device [{}]  from caches of version : [{}]", 
						cDevice.getName(), confId);
				// Only name and type are required for removal. deviceId may be absent.
				try {
					HelperMethods.checkNotNull(cDevice.getName());
					HelperMethods.checkNotNull(cDevice.getType());
				} catch (IoTDeviceSDKCommonException e) {
					logger.info("Removing device to configuration name : {} type: {} key : {} failed.",
							cDevice.getName(), cDevice.getType(), cDevice.getKey());
					statusMessage.append("failed:"+cDevice.getName()+"->"+cDevice.getType()+",");
					continue;
				}
				String deviceId = cDevice.getDeviceId();
				// The fallback lookup takes the read lock while this thread holds the write lock.
				// ReentrantReadWriteLock allows this, so it does not deadlock.
				if (deviceId == null) {
					deviceId = getActiveDeviceIdUsingNameType(cDevice.getName(),
							cDevice.getType());
					logger.info("Device Id was received null in payload. Recovering from cache "
							+ "deviceId {} for {}:{}",deviceId, cDevice.getName(),cDevice.getType());
				}
				// Remove devices from caches. Without a key in the payload, the cached key of the
				// device id is used.
				String key = cDevice.getKey() != null ? cDevice.getKey() : dbIdToDevicekey.get(deviceId);
				keyToDeviceMapping.remove(key);
				// The lookup above must stay before these removals, because it reads the name:type
				// entry removed below.
				nameTypeToDeviceMapping.remove(getNameTypeKey(cDevice.getName(),
						cDevice.getType()));
				keyToDeviceDbId.remove(key);
				nameTypeToDeviceDbId.remove(getNameTypeKey(cDevice.getName(),
						cDevice.getType()));
				// For a device that was never cached, deviceId is null here, and the removal
				// changes nothing.
				dbIdToDevicekey.remove(deviceId);
				// Update configuration version
				versionDeviceConf.put(configType, confId);
				// Reported as removed even when no cache entry existed.
				statusMessage.append("removed:"+cDevice.getName()+"->"+cDevice.getType()+",");
			}

			return statusMessage.toString();
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Re-initialize the cache to a new cache.
	 */
	public void reInit() {
		// Clears all devices and resets every known command version to "-1", keeping registered
		// extra commands. gatewayId and gatewayUuid keep their values.
		readWriteLock.writeLock().lock();
		keyToDeviceMapping.clear();
		nameTypeToDeviceMapping.clear();
		keyToDeviceDbId.clear();
		nameTypeToDeviceDbId.clear();
		dbIdToDevicekey.clear();

		versionDeviceConf.clear();
		versionDeviceConf.put(EnumCmdType.CREATEDEVICES.toString(), "-1");
		versionDeviceConf.put(EnumCmdType.REMOVEDEVICES.toString(), "-1");
		if (extraSupportedCommands != null) {
			extraSupportedCommands.forEach(command -> {
				versionDeviceConf.put(command,"-1");
			});
		}
		readWriteLock.writeLock().unlock();
	}

	/**
	 * Returns the gatewayId of the gateway for which this cache has 
	 * been created.
	 * 
	 * @return gatewayId of the gateway
	 */
	public String getGatewayId() {
		String gwId;
		// Read under the read lock so that a value written under the write lock by another thread
		// is visible.
		readWriteLock.readLock().lock();
		gwId = this.gatewayId;
		readWriteLock.readLock().unlock();
		return gwId;
	}

	/**
	 * Returns the uuid of the gateway for which this cache has 
	 * been created.
	 * 
	 * @return uuid of the gateway
	 */
	public String getGatewayUuid() {
		String gwUId;
		readWriteLock.readLock().lock();
		gwUId = this.gatewayUuid;
		readWriteLock.readLock().unlock();
		return gwUId;
	}

	/**
	 * To check if a device with given name and type is already present 
	 * in the cache registered.
	 * 
	 * @param name of the device to be found for
	 * @param type of the device to be found for
	 * @return true when the device is active
	 */
	public boolean isDeviceActive(String name, String type) {
		boolean isActive = false;
		readWriteLock.readLock().lock();
		isActive = nameTypeToDeviceMapping.containsKey(getNameTypeKey(name, type));
		readWriteLock.readLock().unlock();
		return isActive;
	}

	/**
	 * Gets all the active devices registered with the cache.
	 * 
	 * @return List of active devices
	 */
	public List<GwConnectedDevice> getActiveDevices() {
		List<GwConnectedDevice> gwDevices;
		readWriteLock.readLock().lock();
		// Returns a new list, so the caller can keep it while the cache changes. The device
		// objects themselves are shared.
		gwDevices = new ArrayList<GwConnectedDevice>(keyToDeviceMapping.values());
		readWriteLock.readLock().unlock();
		return gwDevices;
	}

	/**
	 * Gets a GwConnectedDevice object for the input device name and device type.
	 * 
	 * @param name of the device to be retrieved
	 * @param type of the device to be retrieved
	 * @return the active GwConnectedDevice object
	 */
	public GwConnectedDevice getActiveDeviceUsingNameType(String name, String type){
		GwConnectedDevice gwDevice = null;
		readWriteLock.readLock().lock();
		gwDevice = nameTypeToDeviceMapping.getOrDefault(getNameTypeKey(name, type),
				null);
		readWriteLock.readLock().unlock();
		return gwDevice;
	}

	/**
	 * Gets the active devices registered with the cache against the deviceId passed as input.
	 * 
	 * @param deviceId of the device to be retrieved
	 * @return active GwConnectedDevice object
	 */
	public GwConnectedDevice getActiveDeviceUsingId(String deviceId) {
		GwConnectedDevice gwDevice = null;
		readWriteLock.readLock().lock();
		// A null or unknown deviceId yields a null key, and the second lookup then returns null.
		String key = dbIdToDevicekey.getOrDefault(deviceId, null);
		gwDevice = keyToDeviceMapping.getOrDefault(key, null);
		readWriteLock.readLock().unlock();
		return gwDevice;
	}

	/**
	 * Gets the deviceId registered with the cache against the device name and device
	 * type passed as input.
	 * 
	 * @param name of the device to get the deviceId
	 * @param type of the device to get the deviceId
	 * @return deviceId of the device registered.
	 */
	public String getActiveDeviceIdUsingNameType(String name, String type) {
		String devId = null;
		readWriteLock.readLock().lock();
		devId = nameTypeToDeviceDbId.getOrDefault(getNameTypeKey(name, type), null);
		readWriteLock.readLock().unlock();
		return devId;
	}

	/**
	 * Gets the version held against each command registered with the cache.
	 * 
	 * @return Map of commands registered with cache and the version locally in the cache
	 */
	public Map<String, String> getConfigVersion() {
		// A copy taken under the read lock, so callers never read the map while it changes.
		readWriteLock.readLock().lock();
		try {
			return new HashMap<>(versionDeviceConf);
		} finally {
			readWriteLock.readLock().unlock();
		}
	}

	private String getNameTypeKey(String name, String type) {
		// Key format example: ("lamp","bulb") gives "lamp:bulb". A null part becomes "null".
		// ("a:b","c") and ("a","b:c") both give "a:b:c".
		return name+":"+type;
	}

	/**
	 * Updates the caches from a create_devices or remove_devices payload.<br>
	 * API handles the following,<br>
	 * 
	 * 1. Add/remove devices in the caches.<br>
	 * 2. Update the versionDeviceConf cache based on the newly received command
	 * version.
	 * <p>
	 * @param devConfig the device object containing device info to be updated in local cache.
	 * @return statusCollection String representing the status of create/remove devices.<br>
	 * gw:gatewayUuid,<br>
	 * created:deviceName->deviceType,<br>
	 * removed:deviceName->deviceType,<br>
	 * failed:deviceName->deviceType,<br>
	 * @throws IoTDeviceSDKCommonException when payload is not appropriate<br>
	 */
	@Deprecated
	public String updateConfiguration(DeviceConfiguration<? extends GwConnectedDevice> devConfig)
			throws IoTDeviceSDKCommonException {
		// Deprecated single entry point that runs the createDevices or removeDevices steps
		// depending on the command. Any other command only updates the gateway fields and returns
		// "gw:<uuid>,".
		StringBuilder statusMessage = new StringBuilder();
		if (devConfig == null) {
			logger.error("Cannot update cache using null device configuration");
			throw new IoTDeviceSDKCommonException(
					EIoTDeviceSDKCommonErrorCode.INVALID_DEVICE_CONFIGURATION);
		}

		readWriteLock.writeLock().lock();
		try {
			logger.info("initializing the device configuration cache...");

			gatewayId = HelperMethods.checkNotNull(devConfig.getGatewayId());
			gatewayUuid = devConfig.getUuid();
			String confId = devConfig.getConfId();
			String configType = devConfig.getCommand();

			logger.info("Device configuration type : [{}] version: [{}]",
					configType, confId);

			List<? extends GwConnectedDevice> connectedDevices = devConfig.getDevices();
			statusMessage.append("gw:"+gatewayUuid+",");
			// The two branches are exclusive, since a command equals at most one of the values.
			if (configType.equals(EnumCmdType.CREATEDEVICES.toString())) {

				for (GwConnectedDevice cDevice: connectedDevices) {
					try {
						HelperMethods.checkNotNull(cDevice.getDeviceId());
						HelperMethods.checkNotNull(cDevice.getName());
						HelperMethods.checkNotNull(cDevice.getType());
					} catch (IoTDeviceSDKCommonException e) {
						logger.info("Adding device to configuration name : {} type: {} key : {} failed.",
								cDevice.getName(), cDevice.getType(), cDevice.getKey());
						statusMessage.append("failed:"+cDevice.getName()+"->"+cDevice.getType()+",");
						continue;
					}

					logger.info("Adding device to configuration name : [{}] type: [{}]", 
							cDevice.getName(), cDevice.getType(), cDevice.getKey());

					logger.info("Adding device to configuration uuid : [{}] id: [{}]", 
							cDevice.getKey());			
					// Updating caches
					keyToDeviceMapping.put(cDevice.getKey(), cDevice);
					nameTypeToDeviceMapping.put(getNameTypeKey(cDevice.getName(),
							cDevice.getType()), cDevice);
					keyToDeviceDbId.put(cDevice.getKey(), cDevice.getUuid());
					nameTypeToDeviceDbId.put(getNameTypeKey(cDevice.getName(),
							cDevice.getType()), cDevice.getDeviceId());
					dbIdToDevicekey.put(cDevice.getDeviceId(), cDevice.getKey());
					// Update configuration version
					versionDeviceConf.put(configType, confId);
					statusMessage.append("created:"+cDevice.getName()+"->"+cDevice.getType()+",");
				}
			}

			if (configType.equals(EnumCmdType.REMOVEDEVICES.toString())) {
				for (GwConnectedDevice cDevice: connectedDevices) {
					logger.info("Removing device [{}]  from caches of version : [{}]", 
							cDevice.getName(), confId);
					
					try {
						HelperMethods.checkNotNull(cDevice.getName());
						HelperMethods.checkNotNull(cDevice.getType());
					} catch (IoTDeviceSDKCommonException e) {
						logger.info("Removing device to configuration name : {} type: {} key : {} failed.",
								cDevice.getName(), cDevice.getType(), cDevice.getKey());
						statusMessage.append("failed:"+cDevice.getName()+"->"+cDevice.getType()+",");
						continue;
					}
					String deviceId = cDevice.getDeviceId();
					// Same fallback as in removeDevices. It runs before the name:type entries are
					// removed.
					if (deviceId == null) {
						deviceId = getActiveDeviceIdUsingNameType(cDevice.getName(),
								cDevice.getType());
						logger.info("Device Id was received null in payload. Recovering from cache "
								+ "deviceId {} for {}:{}",deviceId, cDevice.getName(),cDevice.getType());
					}
					// Remove devices from caches. Without a key in the payload, the cached key of the
					// device id is used.
					String key = cDevice.getKey() != null ? cDevice.getKey() : dbIdToDevicekey.get(deviceId);
					keyToDeviceMapping.remove(key);
					nameTypeToDeviceMapping.remove(getNameTypeKey(cDevice.getName(),
							cDevice.getType()));
					keyToDeviceDbId.remove(key);
					nameTypeToDeviceDbId.remove(getNameTypeKey(cDevice.getName(),
							cDevice.getType()));
					dbIdToDevicekey.remove(deviceId);

					// Update configuration version
					versionDeviceConf.put(configType, confId);
					statusMessage.append("removed:"+cDevice.getName()+"->"+cDevice.getType()+",");
				}
			}
		} finally {
			readWriteLock.writeLock().unlock();
		}

		return statusMessage.toString();
	}

	/**
	 * Adds entry of supported command in the versionDeviceConf cache map. 
	 * Can be used for any specific custom command added in the supported command
	 * list.
	 * 
	 * @param command the custom command type to be added in version cache.
	 * @throws IoTDeviceSDKCommonException when command is NULL
	 */
	void addSupportedCommandToCache(String command) throws IoTDeviceSDKCommonException {
		// Checked before locking, so a null command throws without holding the lock.
		HelperMethods.checkNotNull(command);

		readWriteLock.writeLock().lock();
		// Created on first use, because the default constructor leaves the list null.
		if (extraSupportedCommands == null) {
			extraSupportedCommands = new ArrayList<>();
		}

		extraSupportedCommands.add(command);
		// Registering a command that already exists resets its version to "-1".
		versionDeviceConf.put(command, "-1");
		readWriteLock.writeLock().unlock();
	}

	/**
	 * Update value of supported command in the versionDeviceConf cache map.  
	 * Can be used for any specific custom command added in the supported 
	 * command list.
	 * 
	 * @param command the custom command type to be updated for version in 
	 * the version cache.
	 * @param version the new version of the command
	 * @throws IoTDeviceSDKCommonException when command is not in the cache, or command
	 * or version is NULL
	 */
	void updateSupportedCommandVersionInCache(String command,
			String version) throws IoTDeviceSDKCommonException {
		// Only commands that already hold a version can be updated. An unknown command fails here,
		// before the null checks. The check and the update are made under one write lock.
		readWriteLock.writeLock().lock();
		try {
			if (versionDeviceConf.get(command) == null) {
				logger.error("Not a supported command {}", command);
				throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.COMMAND_NOT_IN_CACHE);
			}

			HelperMethods.checkNotNull(command);
			// A null version is rejected, so this method never stores null as a version.
			HelperMethods.checkNotNull(version);

			versionDeviceConf.put(command, version);
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}
}
