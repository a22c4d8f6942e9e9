/*
 * Keeps the devices attached to one gateway in five hash maps guarded by a single reentrant
 * read-write lock, plus a map of the last configuration version applied for each supported
 * command. The create, set and remove requests each check, in order, that the request is non-null,
 * that its command is supported and that the command matches the method. They then take the write
 * lock, record the gateway id and uuid, update every map for each device in the payload, and
 * return a comma-separated status string. Set clears the device maps and refills them within one
 * locked section. The lookups take the read lock and find a device by name and type, by key, or by
 * device id through the id-to-key map.
 */
package com.cisco.iot.swp.device.sdk.custom;

import com.cisco.iot.swp.device.sdk.common.exception.EIoTDeviceSDKCommonErrorCode;
import com.cisco.iot.swp.device.sdk.common.exception.IoTDeviceSDKCommonException;
import com.cisco.iot.swp.device.sdk.common.utils.HelperMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class maintains a cache for Devices connected to the gateway, indexed by
 * device key, name/type and device id, along with the configuration version
 * of each supported command.
 */
public class GwDeviceConfigCache {

    /**
     * The one cache the gateway app, its special messages and its serial reader share.
     */
    public static final GwDeviceConfigCache INSTANCE = new GwDeviceConfigCache();

    /**
     * Each device object is stored twice, once under its key and once under "name:type", and both
     * maps are always written together.
     */
    protected Map<String, GwConnectedDevice> keyToDeviceMapping;
    protected Map<String, GwConnectedDevice> nameTypeToDeviceMapping;
    /**
     * keyToDeviceDbId holds the device uuid per key, while nameTypeToDeviceDbId and
     * dbIdToDevicekey use the device id; removal and id lookups rely on dbIdToDevicekey to reach
     * the key.
     */
    protected Map<String, String> keyToDeviceDbId;
    protected Map<String, String> nameTypeToDeviceDbId;
    protected Map<String, String> dbIdToDevicekey;
    /**
     * Last confId applied per command; "-1" means no configuration for that command has been
     * applied yet.
     */
    protected Map<String, String> versionDeviceConf;
    /**
     * Commands this cache accepts. createDevices, setDevices and removeDevices reject any request
     * whose command is not in this set.
     */
    protected Set<String> supportedCommands = null;
    protected String gatewayId;
    protected String gatewayUuid;
    /**
     * The lock is reentrant, so setDevices can hold the write lock while reInitDeviceCache and
     * updateCacheWithDevices take it again, and removeDevices can take the read lock through
     * getActiveDeviceIdUsingNameType while it holds the write lock.
     */
    protected ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private static final Logger logger = LoggerFactory.getLogger(GwDeviceConfigCache.class);


    /**
     * Starts with the three built-in commands supported, each at version "-1", and with no devices
     * and no gateway ids.
     */
    public GwDeviceConfigCache() {
        keyToDeviceMapping = new HashMap<>();
        nameTypeToDeviceMapping = new HashMap<>();
        keyToDeviceDbId = new HashMap<>();
        nameTypeToDeviceDbId = new HashMap<>();
        dbIdToDevicekey = new HashMap<>();
        versionDeviceConf = new HashMap<>();
        supportedCommands = new HashSet<>();
        supportedCommands.add(EnumCmdType.CREATEDEVICES.toString());
        supportedCommands.add(EnumCmdType.REMOVEDEVICES.toString());
        supportedCommands.add(EnumCmdType.SET_DEVICES.toString());
        versionDeviceConf.put(EnumCmdType.CREATEDEVICES.toString(), "-1");
        versionDeviceConf.put(EnumCmdType.REMOVEDEVICES.toString(), "-1");
        versionDeviceConf.put(EnumCmdType.SET_DEVICES.toString(), "-1");
    }

    /**
     * Adds extra commands to the three built-in ones. A null list leaves just the built-in three,
     * and repeating a built-in command only sets its version to "-1" again.
     */
    public GwDeviceConfigCache(List<String> commandsSupported) {
        this();

        if (commandsSupported != null) {
            commandsSupported.forEach((String command) -> {
                supportedCommands.add(command);
                versionDeviceConf.put(command, "-1");
            });
        }
    }
    /**
     * Adds the payload devices without clearing earlier ones. A device whose key or name:type is
     * already cached replaces the entry under that key.
     */
    public String createDevices(DeviceConfiguration<? extends GwConnectedDevice> devConfig) throws IoTDeviceSDKCommonException {
        if (devConfig == null) {
            logger.error("Cannot update cache using null device configuration");
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.INVALID_DEVICE_CONFIGURATION);
        }
        String configType = devConfig.getCommand();
        if(!supportedCommands.contains(configType)) {
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.COMMAND_NOT_IN_CACHE);
        }
        // Example: a request with command REMOVEDEVICES passes the support check above but fails
        // here with NOT_VALID_COMMAND_FOR_CREATE_DEVICES.
        if(!configType.equals(EnumCmdType.CREATEDEVICES.toString())) {
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.NOT_VALID_COMMAND_FOR_CREATE_DEVICES);
        }
        return updateCacheWithDevices(devConfig);
    }

    /**
     * Runs the same checks as createDevices, but for SET_DEVICES. The payload then replaces the
     * whole device set instead of adding to it.
     */
    public String setDevices(DeviceConfiguration<? extends GwConnectedDevice> devConfig) throws IoTDeviceSDKCommonException {
        if (devConfig == null) {
            logger.error("Cannot update cache using null device configuration");
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.INVALID_DEVICE_CONFIGURATION);
        }
        String configType = devConfig.getCommand();
        if(!supportedCommands.contains(configType)) {
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.COMMAND_NOT_IN_CACHE);
        }
        if(!configType.equals(EnumCmdType.SET_DEVICES.toString())) {
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.NOT_VALID_COMMAND_FOR_CREATE_DEVICES);
        }
        // reinitialize cache with set configuration. Clear and refill hold one write lock, so no
        // reader sees the cache in between, and a missing gateway id keeps the old devices.
        readWriteLock.writeLock().lock();
        try {
            HelperMethods.checkNotNull(devConfig.getGatewayId());
            reInitDeviceCache();
            return updateCacheWithDevices(devConfig);
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Shared by createDevices and setDevices. If the gateway id is null it throws before changing
     * anything. Otherwise a device missing its device id, name or type is skipped and reported as
     * failed, and the other devices are still added.
     */
    private String updateCacheWithDevices(DeviceConfiguration<? extends GwConnectedDevice> devConfig) throws IoTDeviceSDKCommonException {
        logger.info("initializing the device configuration cache...");
        readWriteLock.writeLock().lock();
        try {
            // Every request overwrites the gateway id and uuid, so getGatewayId and getGatewayUuid
            // report the latest request.
            gatewayId = HelperMethods.checkNotNull(devConfig.getGatewayId());
            gatewayUuid = devConfig.getUuid();

            String confId = devConfig.getConfId();
            String configType = devConfig.getCommand();

            logger.info("Device configuration type : [{}] version: [{}]", configType, confId);
            StringBuilder statusMessage = new StringBuilder();
            // Example: for uuid g1 with a valid device s1 of type t followed by a device s2 of
            // type t with no id, the result is "gw:g1,created:s1->t,failed:s2->t,", trailing comma
            // included.
            statusMessage.append("gw:"+gatewayUuid+",");

            List<? extends GwConnectedDevice> connectedDevices = devConfig.getDevices();

            for (GwConnectedDevice cDevice : connectedDevices) {
                try {
                    HelperMethods.checkNotNull(cDevice.getDeviceId());
                    HelperMethods.checkNotNull(cDevice.getName());
                    HelperMethods.checkNotNull(cDevice.getType());
                } catch (IoTDeviceSDKCommonException e) {
                    logger.info("Adding device to configuration name : {} type: {} key : {} failed.", cDevice.getName(), cDevice.getType(), cDevice.getKey());
                    statusMessage.append("failed:"+cDevice.getName()+"->"+cDevice.getType()+",");
                    continue;
                }
                logger.info("Adding device to configuration name : [{}] type: [{}]", cDevice.getName(), cDevice.getType(), cDevice.getKey());
                logger.info("Adding device to configuration uuid : [{}] id: [{}]", cDevice.getKey());
                keyToDeviceMapping.put(cDevice.getKey(), cDevice);
                // The name and type are joined by getNameTypeKey, so device "pump" of type "valve"
                // is stored under "pump:valve".
                nameTypeToDeviceMapping.put(getNameTypeKey(cDevice.getName(), cDevice.getType()), cDevice);
                keyToDeviceDbId.put(cDevice.getKey(), cDevice.getUuid());
                nameTypeToDeviceDbId.put(getNameTypeKey(cDevice.getName(), cDevice.getType()), cDevice.getDeviceId());
                dbIdToDevicekey.put(cDevice.getDeviceId(), cDevice.getKey());
                statusMessage.append("created:"+cDevice.getName()+"->"+cDevice.getType()+",");
            }
            // The version is recorded even when some or all devices failed, and also for an empty
            // device list.
            versionDeviceConf.put(configType, confId);
            return statusMessage.toString();
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }
    /**
     * Runs the same order of checks as createDevices, for REMOVEDEVICES, then removes each listed
     * device from all five maps under the write lock. A device that is not cached still appears as
     * "removed:" in the status.
     */
    public String removeDevices(DeviceConfiguration<? extends GwConnectedDevice> devConfig) throws IoTDeviceSDKCommonException {
        if (devConfig == null) {
            logger.error("Cannot update cache using null device configuration");
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.INVALID_DEVICE_CONFIGURATION);
        }
        String configType = devConfig.getCommand();
        if (!supportedCommands.contains(configType)) {
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.COMMAND_NOT_IN_CACHE);
        }
        if (!configType.equals(EnumCmdType.REMOVEDEVICES.toString())) {
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.NOT_VALID_COMMAND_FOR_REMOVE_DEVICES);
        }
        readWriteLock.writeLock().lock();
        try {
            logger.info("initializing the device configuration cache...");
            gatewayId = HelperMethods.checkNotNull(devConfig.getGatewayId());
            gatewayUuid = devConfig.getUuid();

            String confId = devConfig.getConfId();

            logger.info("Device configuration type : [{}] version: [{}]", configType, confId);
            StringBuilder statusMessage = new StringBuilder();
            statusMessage.append("gw:" + gatewayUuid + ",");

            List<? extends GwConnectedDevice> connectedDevices = devConfig.getDevices();
            for (GwConnectedDevice cDevice : connectedDevices) {
                logger.info("Removing device [{}]  from caches of version : [{}]", cDevice.getName(), confId);
                try {
                    // Only the name and type are required, because the name:type entries and the
                    // device id fallback depend on them. The device id and key may be missing.
                    HelperMethods.checkNotNull(cDevice.getName());
                    HelperMethods.checkNotNull(cDevice.getType());
                } catch (IoTDeviceSDKCommonException e) {
                    logger.info("Removing device to configuration name : {} type: {} key : {} failed.", cDevice.getName(), cDevice.getType(), cDevice.getKey());
                    statusMessage.append("failed:" + cDevice.getName() + "->" + cDevice.getType() + ",");
                    continue;
                }
                String deviceId = cDevice.getDeviceId();
                if (deviceId == null) {
                    // Looks up the device id cached for this name:type. It is null when the pair
                    // is unknown, and then only the name:type entries can be removed.
                    deviceId = getActiveDeviceIdUsingNameType(cDevice.getName(), cDevice.getType());
                    logger.info("Device Id was received null in payload. Recovering from cache deviceId {} for {}:{}", deviceId, cDevice.getName(), cDevice.getType());
                }
                // Without a key in the payload, the cached key of the device id is used.
                String key = cDevice.getKey() != null ? cDevice.getKey() : dbIdToDevicekey.get(deviceId);
                // The device id and key resolved above drive the key-based and id-based removals.
                // The name:type entries are always removed by name and type.
                keyToDeviceMapping.remove(key);
                nameTypeToDeviceMapping.remove(getNameTypeKey(cDevice.getName(), cDevice.getType()));
                keyToDeviceDbId.remove(key);
                nameTypeToDeviceDbId.remove(getNameTypeKey(cDevice.getName(), cDevice.getType()));
                dbIdToDevicekey.remove(deviceId);
                statusMessage.append("removed:" + cDevice.getName() + "->" + cDevice.getType() + ",");
            }
            // As with create, the remove version is recorded regardless of what happened to the
            // individual devices.
            versionDeviceConf.put(configType, confId);
            return statusMessage.toString();
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Clears every device map and sets each supported command's version back to "-1". The gateway
     * ids and the supported command set are kept. Only commands still in supportedCommands get a
     * version entry again.
     */
    public void reInit() {
        readWriteLock.writeLock().lock();
        keyToDeviceMapping.clear();
        nameTypeToDeviceMapping.clear();
        keyToDeviceDbId.clear();
        nameTypeToDeviceDbId.clear();
        dbIdToDevicekey.clear();
        versionDeviceConf.clear();
        if (supportedCommands != null) {
            supportedCommands.forEach((cmd) -> {
                versionDeviceConf.put(cmd, "-1");
            });
        }
        readWriteLock.writeLock().unlock();
    }

    /**
     * Clears only the five device maps and leaves the versions and gateway ids. setDevices and
     * updateConfiguration call it while they already hold the write lock.
     */
    private void reInitDeviceCache() {
        readWriteLock.writeLock().lock();
        keyToDeviceMapping.clear();
        nameTypeToDeviceMapping.clear();
        keyToDeviceDbId.clear();
        nameTypeToDeviceDbId.clear();
        dbIdToDevicekey.clear();
        readWriteLock.writeLock().unlock();
    }

    /**
     * Null until a create, set or remove request gets past its gateway id check.
     */
    public String getGatewayId() {
        readWriteLock.readLock().lock();
        String gwId = gatewayId;
        readWriteLock.readLock().unlock();
        return gwId;
    }

    public String getGatewayUuid() {
        readWriteLock.readLock().lock();
        String gwUId = gatewayUuid;
        readWriteLock.readLock().unlock();
        return gwUId;
    }

    /**
     * True when a device is cached under "name:type". A null name or type is not rejected: string
     * concatenation turns it into the text "null" inside the key.
     */
    public boolean isDeviceActive(String name, String type) {
        readWriteLock.readLock().lock();
        boolean isActive = nameTypeToDeviceMapping.containsKey(getNameTypeKey(name, type));
        readWriteLock.readLock().unlock();
        return isActive;
    }

    /**
     * Copies the values into a new list while the read lock is held, so later cache changes do not
     * alter the returned list. The order comes from the HashMap and is not fixed.
     */
    public List<GwConnectedDevice> getActiveDevices() {
        readWriteLock.readLock().lock();
        List<GwConnectedDevice> gwDevices = new ArrayList<>(keyToDeviceMapping.values());
        readWriteLock.readLock().unlock();
        return gwDevices;
    }

    public GwConnectedDevice getActiveDeviceUsingNameType(String name, String type) {
        readWriteLock.readLock().lock();
        // Returns null when no device has that name and type.
        GwConnectedDevice gwDevice = nameTypeToDeviceMapping.getOrDefault(getNameTypeKey(name, type), null);
        readWriteLock.readLock().unlock();
        return gwDevice;
    }

    /**
     * Resolves in two steps, device id to key and then key to device, inside one read lock so both
     * steps see the same state. It returns null when the id is unknown.
     */
    public GwConnectedDevice getActiveDeviceUsingId(String deviceId) {
        readWriteLock.readLock().lock();
        String key = dbIdToDevicekey.getOrDefault(deviceId, null);
        GwConnectedDevice gwDevice = keyToDeviceMapping.getOrDefault(key, null);
        readWriteLock.readLock().unlock();
        return gwDevice;
    }

    /**
     * Returns the device id stored for the name:type pair, or null. removeDevices uses it when a
     * payload has no device id.
     */
    public String getActiveDeviceIdUsingNameType(String name, String type) {
        readWriteLock.readLock().lock();
        String devId = nameTypeToDeviceDbId.getOrDefault(getNameTypeKey(name, type), null);
        readWriteLock.readLock().unlock();
        return devId;
    }

    /**
     * Returns the cache's own version map rather than a copy, so the caller sees later version
     * updates.
     */
    public Map<String,String> getConfigVersion() {
        return versionDeviceConf;
    }

    /**
     * Returns the same set that the command checks read, so changes made through it affect which
     * requests are accepted.
     */
    public Set<String> getSupportedCommands(){
        return supportedCommands;
    }

    /**
     * Storing and lookup both build their keys here, so every name:type entry has to be formed by
     * this method to match.
     */
    private String getNameTypeKey(String name, String type) {
        return name + ":" + type;
    }

    /**
     * The supported-command check runs only after gatewayId and gatewayUuid are assigned, so an
     * unsupported command still changes them before it throws. SET_DEVICES first clears the
     * devices, then adds its own as CREATEDEVICES does. A supported command other than create, set
     * or remove changes only the gateway ids, returns just "gw:<uuid>," and leaves the version
     * unchanged.
     */
    @Deprecated
    public String updateConfiguration(DeviceConfiguration<? extends GwConnectedDevice> devConfig) throws IoTDeviceSDKCommonException {
        if (devConfig == null) {
            logger.error("Cannot update cache using null device configuration");
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.INVALID_DEVICE_CONFIGURATION);
        }
        // The builder is created before the lock, so the status text is still returned after the
        // finally block releases the lock.
        StringBuilder statusMessage = new StringBuilder();
        readWriteLock.writeLock().lock();
        try {
            logger.info("initializing the device configuration cache...");
            // A null gateway id throws here, before any map changes.
            gatewayId = HelperMethods.checkNotNull(devConfig.getGatewayId());
            gatewayUuid = devConfig.getUuid();

            String confId = devConfig.getConfId();
            String configType = devConfig.getCommand();

            logger.info("Device configuration type : [{}] version: [{}]", configType, confId);
            List<? extends GwConnectedDevice> connectedDevices = devConfig.getDevices();
            statusMessage.append("gw:"+gatewayUuid+",");
            if(!supportedCommands.contains(configType)) {
                throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.COMMAND_NOT_IN_CACHE);
            }
            // Clearing and refilling happen under the same write lock, so a reader never sees the
            // cache empty between them.
            if(configType.equals(EnumCmdType.SET_DEVICES.toString())) {
                reInitDeviceCache();
            }
            // CREATEDEVICES adds to the current devices, while SET_DEVICES starts from the maps
            // just cleared. Both apply the same per-device checks as updateCacheWithDevices.
            if(configType.equals(EnumCmdType.CREATEDEVICES.toString()) || configType.equals(EnumCmdType.SET_DEVICES.toString())) {
                for (GwConnectedDevice cDevice : connectedDevices) {
                    try {
                        HelperMethods.checkNotNull(cDevice.getDeviceId());
                        HelperMethods.checkNotNull(cDevice.getName());
                        HelperMethods.checkNotNull(cDevice.getType());
                    } catch (IoTDeviceSDKCommonException e) {
                        logger.info("Adding device to configuration name : {} type: {} key : {} failed.", cDevice.getName(), cDevice.getType(), cDevice.getKey());
                        statusMessage.append("failed:"+cDevice.getName()+"->"+cDevice.getType()+",");
                        continue;
                    }
                    logger.info("Adding device to configuration name : [{}] type: [{}]", cDevice.getName(), cDevice.getType(), cDevice.getKey());
                    logger.info("Adding device to configuration uuid : [{}] id: [{}]", cDevice.getKey());
                    keyToDeviceMapping.put(cDevice.getKey(), cDevice);
                    nameTypeToDeviceMapping.put(getNameTypeKey(cDevice.getName(), cDevice.getType()), cDevice);
                    keyToDeviceDbId.put(cDevice.getKey(), cDevice.getUuid());
                    nameTypeToDeviceDbId.put(getNameTypeKey(cDevice.getName(), cDevice.getType()), cDevice.getDeviceId());
                    dbIdToDevicekey.put(cDevice.getDeviceId(), cDevice.getKey());
                    statusMessage.append("created:"+cDevice.getName()+"->"+cDevice.getType()+",");
                }
                // Each command records its version under its own name, so CREATEDEVICES and
                // SET_DEVICES track separate versions.
                versionDeviceConf.put(configType, confId);
            }
            // Removal follows the same steps as removeDevices: it falls back to the cached device
            // id and key when the payload lacks them.
            if(configType.equals(EnumCmdType.REMOVEDEVICES.toString())) {
                for (GwConnectedDevice cDevice : connectedDevices) {
                    logger.info("Removing device [{}]  from caches of version : [{}]", cDevice.getName(),confId);
                    try {
                        HelperMethods.checkNotNull(cDevice.getName());
                        HelperMethods.checkNotNull(cDevice.getType());
                    } catch (IoTDeviceSDKCommonException e) {
                        logger.info("Removing device to configuration name : {} type: {} key : {} failed.", cDevice.getName(), cDevice.getType(), cDevice.getKey());
                        statusMessage.append("failed:"+cDevice.getName()+"->"+cDevice.getType()+",");
                        continue;
                    }
                    String deviceId = cDevice.getDeviceId();
                    if(deviceId == null) {
                        deviceId = getActiveDeviceIdUsingNameType(cDevice.getName(),cDevice.getType());
                        logger.info("Device Id was received null in payload. Recovering from cache deviceId {} for {}:{}",deviceId,cDevice.getName(),cDevice.getType());
                    }
                    // Without a key in the payload, the cached key of the device id is used.
                    String key = cDevice.getKey() != null ? cDevice.getKey() : dbIdToDevicekey.get(deviceId);
                    keyToDeviceMapping.remove(key);
                    nameTypeToDeviceMapping.remove(getNameTypeKey(cDevice.getName(), cDevice.getType()));
                    keyToDeviceDbId.remove(key);
                    nameTypeToDeviceDbId.remove(getNameTypeKey(cDevice.getName(), cDevice.getType()));
                    dbIdToDevicekey.remove(deviceId);
                    statusMessage.append("removed:"+cDevice.getName()+"->"+cDevice.getType()+",");
                }
                // The remove version is recorded after the loop, including when every listed
                // device failed its name and type check.
                versionDeviceConf.put(configType, confId);
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }
        return statusMessage.toString();
    }

    /**
     * This function can be used to add the support for any command
     * ::Warning: Adding supported command in cache implies that gw device config cache will manage the command and can reject configuration for other commands
     */
    void addSupportedCommandToCache(String command) throws IoTDeviceSDKCommonException {
        // A null command throws before the lock is taken.
        HelperMethods.checkNotNull(command);
        readWriteLock.writeLock().lock();
        if(supportedCommands==null) {
            supportedCommands = new HashSet<>();
        }
        supportedCommands.add(command);
        // Adding a command that is already supported sets its version back to "-1".
        versionDeviceConf.put(command,"-1");
        readWriteLock.writeLock().unlock();
    }

    /**
     * Removes support for a given command
     * ::Warning: Removing the only supported command from cache implies that this gw device config cache will reject all configuration commands.
     * This function will return back command not in cache error if not supported.
     */
    public void removeSupportedCommand(String removeCmd) throws IoTDeviceSDKCommonException {
        // A null command is rejected first, then an unsupported one with COMMAND_NOT_IN_CACHE.
        HelperMethods.checkNotNull(removeCmd);
        if(!supportedCommands.contains(removeCmd)) {
            logger.error("Not a supported command {}",removeCmd);
            throw new IoTDeviceSDKCommonException(EIoTDeviceSDKCommonErrorCode.COMMAND_NOT_IN_CACHE);
        }
        readWriteLock.writeLock().lock();
        // After removal, create, set or remove requests for this command fail with
        // COMMAND_NOT_IN_CACHE, and reInit does not restore its version entry.
        supportedCommands.remove(removeCmd);
        versionDeviceConf.remove(removeCmd);
        readWriteLock.writeLock().unlock();
    }
}
