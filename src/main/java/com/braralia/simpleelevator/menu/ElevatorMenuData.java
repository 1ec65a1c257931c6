package com.braralia.simpleelevator.menu;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Event data sent by the elevator menu: the action, its value or hotbar slot, and the text of the
 * block id and player name fields.
 */
public final class ElevatorMenuData {

    public static final BuilderCodec<ElevatorMenuData> CODEC = BuilderCodec.builder(ElevatorMenuData.class, ElevatorMenuData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action).add()
            .append(new KeyedCodec<>("Value", Codec.STRING), (d, v) -> d.value = v, d -> d.value).add()
            .append(new KeyedCodec<>("Slot", Codec.STRING), (d, v) -> d.slot = v, d -> d.slot).add()
            .append(new KeyedCodec<>("@SEBlockIdField", Codec.STRING), (d, v) -> d.blockField = v, d -> d.blockField).add()
            .append(new KeyedCodec<>("@SEPlayerField", Codec.STRING), (d, v) -> d.playerField = v, d -> d.playerField).add()
            .build();

    public String action;
    public String value;
    public String slot;
    public String blockField;
    public String playerField;
}
