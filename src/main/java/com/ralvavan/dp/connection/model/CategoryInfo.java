package com.ralvavan.dp.connection.model;

/**
 * A category of issues; callers only name the type.
 */
public final class CategoryInfo
{
}
