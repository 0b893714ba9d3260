package com.ralvalor.ngn.manager;

import com.ralvalor.ngn.model.HistoryInfo;

import java.util.List;

/**
 * The caller owns the list and passes it in to be filled; nothing is returned.
 */
public interface IHistoryManager {

    /*************************************************************************
     * funName : getRecentContact
     * --------------
     * param:
     * [1] List<HistoryInfo>
     * [2] size
     * return : void
     * --------------
     * brief: fill the list with recent contacts
     *************************************************************************/
    public void getRecentContact(List<HistoryInfo> li, long size);

}
