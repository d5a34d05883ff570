/*
 * Serializable country-code record with Chinese and English names and an index; equality and
 * hashing use only index and countryCode.
 */
package com.sellelor.uc.biz.settings;

import java.io.Serializable;

/**
 * <ul>
 * <strong>Description</strong>
 * <p/>
 * <li>国家码信息对象</li>
 * </ul>
 * 
 */
public class CountryCode implements Serializable
{
    private static final long serialVersionUID = 6174546517729742347L;

    /**
     * 国家码
     */
    public String countryCode;

    /**
     * 国家中文名
     */
    public String countryCHName;

    /**
     * 国家英文名
     */
    public String countryENName;

    /**
     * 索引项
     */
    public int index;

    /**
     * Entries are equal when index matches and countryCode matches, with null equal to null. The
     * names are ignored, so entries differing only in name count as duplicates in sets and maps.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof CountryCode))
            return false;

        CountryCode that = (CountryCode) o;

        if (index != that.index)
            return false;
        return !(countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null);

    }

    /**
     * Built from the same two fields as equals, keeping equal objects' hashes equal; e.g. index 1
     * with a null code hashes to 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode()
    {
        int result = index;
        result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
        return result;
    }
}
