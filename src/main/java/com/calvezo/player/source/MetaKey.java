package com.calvezo.player.source;

/**
 * Meta keys for custom parameters values.
 */
public enum MetaKey {
    /**
     * ID of group name.
     */
    GROUP_ID,

    /**
     * Name os the group name.
     */
    GROUP_NAME,

    /**
     * ID of the channel.
     */
    CHANNEL_ID,

    /**
     * Title of the channel name.
     */
    CHANNEL_TITLE,

    /**
     * Alias for channel, not its title.
     */
    CHANNEL_ALIAS,

    /**
     * Type of the stream */
    CHANNEL_TYPE,

    /**
     * Quality of the stream.
     */
    QUALITY,

    /**
     * Application name and param.
     */
    APP_NAME,

    /**
     * Guest flag.
     */
    GUEST

}
