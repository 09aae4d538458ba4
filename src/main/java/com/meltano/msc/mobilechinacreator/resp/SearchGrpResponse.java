/*
 * Wraps the grps list of a searchGrp answer; the list stays null unless the parser fills grps.
 */
package com.meltano.msc.mobilechinacreator.resp;

import com.meltano.msc.mobilechinacreator.entity.Group;

import java.util.List;

/**
 * searchGrp 返回数据
 */
public class SearchGrpResponse {
    private List<Group> grps;

    public List<Group> getGrps() {
        return grps;
    }
}
