package com.lanteza.wms.stream;

/** Fast play (trick play) request of a player, held by its stream. */
public class FastPlaySettings
{
}
