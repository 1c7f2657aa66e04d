/*
 * Maintains tool-requirement bills (pdm_toolrequirecard) that list process cards
 * (mpdm_mrocardroute) for one project and org. createToolRequireCard removes the cards returned by
 * ToolRequireCardUtils.getCardIds, then saves a new bill with one entry per remaining card.
 * updateToolRequireCard reuses an existing bill with billstatus "C", updates its entries'
 * toolstatus from the incoming cards, appends only the cards not yet covered, and falls back to
 * createToolRequireCard when no such bill exists. Both methods change the caller's cardIds set,
 * and addNewEntry builds the entry rows for both.
 */
package kd.mmc.pdm.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.workcard.ToolRequireCardUtils;
import kd.mmc.pdm.mservice.ToolRequireCardUpdateService;

public class ToolRequireCardUpdateServiceImpl implements ToolRequireCardUpdateService {

    /**
     * 制单页面修改单据状态
     */
    @Override
    public void updateToolRequireCardStatus(String op, Map<Long, DynamicObject> tcd) {
        // Passes the operation key and the map of bills to ToolRequireCardUtils unchanged.
        ToolRequireCardUtils.updateToolRequireCardStatus(op, tcd);
    }


    /**
     * 当工时定额审核生成该项目下的工艺卡片，需要去生成工装卡片需求单
     */
    @Override
    public Boolean createToolRequireCard(Long projectId, Set<Long> cardIds, Long orgId) {

        // A null set returns false here; an empty set also ends in false, because no bill is
        // built.
        if(cardIds == null ) {
             return  false;
        }

        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId , "pmpd_project");

        if(null == project) {
            return false;
        }

        // removeAll changes the caller's set, so afterwards the passed cardIds holds only the
        // cards that go into the bill.
        Set<Long> removeCardIds = ToolRequireCardUtils.getCardIds(cardIds  ,orgId);

        if(removeCardIds.size() > 0) {
            cardIds.removeAll(removeCardIds);
        }

        if(cardIds.size() > 0) {
            ORM orm= ORM.create();
            DynamicObject toolRequireCard = orm.newDynamicObject("pdm_toolrequirecard");
            //生成单据编号
            String number = CodeRuleServiceHelper.getNumber("pdm_toolrequirecard",toolRequireCard,String.valueOf(orgId));
            // The code rule is run against the new, still empty bill, with the org id as text.
            // When it gives no number, "TRD-" followed by the current time in milliseconds is used
            // instead.
            if(StringUtils.isEmpty(number)) {
                number = "TRD-"  + System.currentTimeMillis();
            }
            toolRequireCard.set("billno" , number);
            toolRequireCard.set("projectnum" ,project);
            toolRequireCard.set("billstatus", "C");
            toolRequireCard.set("source" ,"A");
            toolRequireCard.set("toolcreatestatus" ,"A");

            DynamicObject fixdevicetype = project.getDynamicObject("fixdevicetype");
            if(null != fixdevicetype) {
                toolRequireCard.set("mratype" ,fixdevicetype);
            }
            //设置项目下的部门
            toolRequireCard.set("org" , orgId);

            DynamicObject devices = project.getDynamicObject("devices");

            if(null != devices) {
                //设置机号
                toolRequireCard.set("checkregno", devices);
                // A device with no mpdm_materialmtcinfo record with the same primary key sets no
                // engine type.
                DynamicObject materialmtcinfo = BusinessDataServiceHelper.loadSingle(devices.getPkValue(), "mpdm_materialmtcinfo");
                //设置发动机机型
                DynamicObject enginetype = materialmtcinfo == null ? null : materialmtcinfo.getDynamicObject("enginetype");

                if(null != enginetype) {
                    toolRequireCard.set("enginetype" , enginetype);
                }

            }
            //设置分录
            DynamicObjectCollection entryentity = toolRequireCard.getDynamicObjectCollection("entryentity");
            this.addNewEntry(cardIds , entryentity);
            // Entries are added before this save, so the bill and its entries are stored together,
            // and only when at least one card survived the filtering.
            SaveServiceHelper.save(new DynamicObject[]{toolRequireCard});
            return true;
        }

        return false;

    }

    /**
     * 工装卡片需求单反写 ，给项目分录添加新的工艺卡片
     */
    @Override
    public Boolean updateToolRequireCard(Long projectId, Set<Long> cardIds, Long orgId) {

        if(cardIds == null ) {
            return  false;
        }
        //根据项目ID获取项目
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId , "pmpd_project");

        if(null == project) {
            return false;
        }
        //根据项目和部门获取相关联的工装卡片需求单
        QFilter toolCardQfilter = new QFilter("projectnum" ,"=" ,projectId);
        toolCardQfilter.and(new QFilter("org" , "=" ,orgId));
        toolCardQfilter.and(new QFilter("billstatus" , "=" ,"C"));

        DynamicObject toolrequirecard= QueryServiceHelper.queryOne("pdm_toolrequirecard", "id", toolCardQfilter.toArray());
        // trdCardIds gathers the cards already on the reused bill. The helper sets below are
        // computed from the full incoming cardIds, before any removal.
        Set<Long> trdCardIds = new HashSet<>(16);
        //所有已存在工装卡片需求单，并且在起草态的工艺卡片
        Set<Long>  existCTDCardIds = ToolRequireCardUtils.getExistCTDCardIds(cardIds , orgId);
        //所有已存在工装卡片需求单，在审核，生效态的工艺卡片
        Set<Long> existCRDCardIds ;
        //所有不需要生成工装卡片的工艺卡片，即工艺卡片上没有工装
        Set<Long>  existWorkTypeCtrl = ToolRequireCardUtils.getExistWorkTypeCtrl(cardIds);

        if(null != toolrequirecard) {
            //单据不等于空
            long trdID = toolrequirecard.getLong("id");
            //所有已存在其他工装卡片需求单中的工艺卡片
            existCRDCardIds  = ToolRequireCardUtils.getExistCRDCardIds(cardIds , orgId ,trdID);

            DynamicObject trdDO = BusinessDataServiceHelper.loadSingle(trdID , "pdm_toolrequirecard");
            //单据分录
            DynamicObjectCollection trdDOEntryEntity = trdDO.getDynamicObjectCollection("entryentity");
            if(null != trdDOEntryEntity && trdDOEntryEntity.size() > 0) {
                //遍历分录

                for(DynamicObject trdDOEntry : trdDOEntryEntity) {
                    //单据中的工艺卡片
                    DynamicObject cardnum = trdDOEntry.getDynamicObject("cardnum");
                    if(null != cardnum) {
                        //工艺卡片id
                        long cardNumId = (Long) cardnum.getPkValue();
                        //分录中的工装状态
                        String toolstatus = trdDOEntry.getString("toolstatus");
                        // For an incoming card, "D" becomes "A", and a card that is also in
                        // existCTDCardIds is then set to "C". That check runs second, so "C" wins.
                        if(cardIds.contains(cardNumId)) {
                            //如果在界面上勾选的工艺卡片ID，或是关联项目有工装的工艺卡片，做如下操作
                            if(StringUtils.equals("D" , toolstatus)) {

                                trdDOEntry.set("toolstatus" , "A");
                            }

                            if(null != existCTDCardIds && existCTDCardIds.contains(cardNumId)) {
                               //其他工装需求单中存在该工艺卡片处于起草态，直接将该工艺卡片的状态置为 已生成
                               trdDOEntry.set("toolstatus" , "C");
                            }
                            //保存新的cardid
                            trdCardIds.add(cardNumId);

                        } else {
                            //不在传入的工艺卡片中，且不是已生成状态的，置为D
                            if(!StringUtils.equals("C" ,toolstatus)) {
                                trdDOEntry.set("toolstatus" , "D");
                            }
                        }
                    }

                }
            }
            //如果传进来的cardIds移除最新工艺卡片，防止生成重复的数据
            if(null != trdCardIds && trdCardIds.size() > 0) {
                // Removing the cards already on the bill stops addNewEntry from adding a second
                // entry for the same card.
                cardIds.removeAll(trdCardIds);
            }

            //因为现在设置 已存在的工艺卡片设置为 已生成， 所以不需要再添加到分录上
            ToolRequireCardUtils.removeSetCollect(cardIds,  existCTDCardIds);
            //去除正在审核中，和已存在的
            ToolRequireCardUtils.removeSetCollect(cardIds,  existCRDCardIds);
            //去除不需要生成工装卡片的工艺卡片
            ToolRequireCardUtils.removeSetCollect(cardIds,  existWorkTypeCtrl);

            // Example: incoming {1,2,3,4}, where the bill already holds 1, card 2 is in
            // existCTDCardIds, and card 3 is in existWorkTypeCtrl. Only card 4 gets a new entry.
            if(cardIds.size() > 0 ) {
                //添加新的分录
                addNewEntry(cardIds , trdDOEntryEntity);
            }
            //保存单据
            SaveServiceHelper.save(new DynamicObject[]{trdDO});
            // The bill is saved even when no entry was added, so the status changes on its
            // existing entries are stored.
            return  true;

        } else {
            //否则就调用createToolRequireCard产生新的单据
            return createToolRequireCard(projectId, cardIds, orgId);
        }

    }


    /**
     * 给原单据中添加新的分录
     * @param cardIds 工艺卡片ID
     * @param entryentity 单据分录
     */
    public void addNewEntry(Set<Long> cardIds, DynamicObjectCollection entryentity) {

        // Cards are loaded by id through loadFromCache. An id with no card is missing from the map
        // and gets no entry, and entry order follows the map's iteration order.
        Map<Object, DynamicObject>  workCards = BusinessDataServiceHelper.loadFromCache(cardIds.toArray(), "mpdm_mrocardroute");

        Collection<DynamicObject> values = workCards.values();

        //添加新的分录

        long userId = RequestContext.get().getCurrUserId();

        // The current user is loaded once and shared as the modifier on every new entry; if that
        // user record is missing, moduser stays unset.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId , "bos_user");

        if(null != values) {
            for(DynamicObject workCard : values) {
                // Each card adds one row to the passed collection, so the caller's bill holds the
                // new rows before it is saved. Every new row starts with toolstatus "A", the same
                // value the update path gives an entry it moves out of "D".
                DynamicObject toolRequireCardEntry = entryentity.addNew();
                if(null != userObj) {
                    //修改人
                    toolRequireCardEntry.set("moduser" ,userObj);
                }
                //给分录添加工艺卡片
                toolRequireCardEntry.set("cardnum" ,workCard);
                //当前修改时间
                toolRequireCardEntry.set("moddate" , new Date());
                //设置工装状态为未生成
                toolRequireCardEntry.set("toolstatus" , "A");
            }
        }

    }

}
