/*
 * Builds MongoDB map and reduce JavaScript from FreeMarker templates, runs it as an inline
 * map-reduce over the documents a Query selects, and flattens each result into a RowMap. The
 * string form of handleRequest parses "field:Type" specs into a field-to-aggregation map and
 * passes it, with the group fields, to the list-and-map form. That form renders the emit and
 * reduce sections from one shared data map (groupList, aggrList), runs onMapReduce, then divides
 * each Avg field by the group's count. Every group also carries a count field.
 */
package com.dorridex.omni.client.utils;

import com.calnotor.common.entity.RowMap;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBCollection;
import com.mongodb.MapReduceCommand;
import com.mongodb.MapReduceOutput;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.Version;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

public class MapReduceController
{
   //iterate template

   protected String getTemplate(String templateSyntax,Map<String,Object> dataMap) throws TemplateException, IOException {
      // A new Configuration is built on each call and given its own string loader holding the text
      // under a fixed name, so no template is cached between calls; FreeMarker errors surface as
      // TemplateException or IOException.
      Configuration cfg = new Configuration(new Version("2.3.20"));

      StringTemplateLoader stringLoader = new StringTemplateLoader();
      stringLoader.putTemplate("myTemplate", templateSyntax);

      cfg.setTemplateLoader(stringLoader);

      Template template = cfg.getTemplate("myTemplate", "utf-8");

      Writer writer = new StringWriter();
      template.process(dataMap, writer);
      return writer.toString();
   }

   /**
    * With groupList [shop] and aggrList {qty:Sum,n:Count} this yields
    * emit({shop:this.shop},{count:1,qty:this.qty,n:1}). An empty groupList emits the key {}, so
    * all documents reduce into a single group.
    */
   public String getEmitSection(Map<String,Object> dataMap) throws TemplateException, IOException {
      // A field named in both groupList and aggrList is emitted in both key and value; in the
      // result row the reduced value wins, because onMapReduce adds value after _id.
      String template="function Map() {\r\n" +
            "   emit(\r\n" +
            "        {<#list groupList as item>${item}:this.${item}<#if item_has_next>,</#if></#list>}, \r\n"+
            "        {count:1,<#list aggrList?keys as item>${item}:<#if aggrList[item] == \"Count\">1<#else>this.${item}</#if><#if item_has_next>,</#if></#list>}\r\n" +
            "   );\r\n" +
            "}";
      return getTemplate(template,dataMap);
   }

   public String getReduceSection(Map<String,Object> dataMap) throws TemplateException, IOException {
      // Max and Min fields start at the first value and the others at 0. The count field and
      // the Count fields add the values' own counts, so reducing a reduced value stays right;
      // Avg fields hold the sum here and are divided by count in handleRequest.
      String template="function Reduce(key, values) {\r\n" +
            "   var reduced = {count:0,<#list aggrList?keys as item>${item}:<#if aggrList[item] == \"Max\" || aggrList[item] == \"Min\">values[0].${item}<#else>0</#if><#if item_has_next>,</#if></#list>}; \r\n"+
            "      values.forEach(function(val) {\r\n" +
            "<#list aggrList?keys as item><#if aggrList[item] == \"Sum\">" +
            "         reduced.${item} = reduced.${item}+val.${item};\r\n" +
            "<#elseif aggrList[item] == \"Avg\">" +
            "         reduced.${item} = reduced.${item}+val.${item};\r\n" +
            "<#elseif aggrList[item] == \"Max\">" +
            "         if ( reduced.${item} < val.${item} ) {\r\n" +
            "            reduced.${item}=val.${item};\r\n" +
            "         }\r\n" +
            "<#elseif aggrList[item] == \"Min\">" +
            "         if ( reduced.${item} > val.${item} ) {\r\n" +
            "            reduced.${item}=val.${item};\r\n" +
            "         }\r\n" +
            "<#elseif aggrList[item] == \"Count\">" +
            "            reduced.${item}=reduced.${item}+val.${item};\r\n"+
            "</#if></#list>" +
            "         reduced.count=reduced.count+val.count;\r\n"+
            "      }); \r\n"+
            "   return reduced;\r\n"+
            "}";
      // Example: a Max price over values {price:3},{price:8},{price:5} starts at 3 and ends at 8;
      // a Custom field starts at 0 and has no update line, so it stays 0 whenever values are
      // reduced.
      return getTemplate(template,dataMap);
   }

   /**
    * Each spec is "field" or "field:Type"; Type is matched case-sensitively against Sum, Avg, Max,
    * Min and Count, and anything else, including Custom or "avg", becomes Sum. Example: "qty",
    * "price:Avg", "n:Count" gives {qty:Sum, price:Avg, n:Count}. A repeated field keeps its last
    * spec, and names are used untrimmed.
    */
   public List<RowMap> handleRequest(MongoTemplate template,Query query, String collectionName,String groupFields,String ...aggregationFields) throws Exception
   {
      if ( aggregationFields.length < 1 ) {
         throw new Exception("必须指定聚合字段!");
      }
      // "".split(",") yields one empty string, which the check below treats as no grouping, so all
      // matched documents fall into one group.
      String[] groups=groupFields.split(",");
      List<String> groupList=new ArrayList<String>();
      if ( groups != null && groups.length > 0 && !groups[0].equals("") ) {
         for(String fieldName:groups){
            groupList.add(fieldName);
         }
      }
      Map<String,MapReduceAggregation> aggregationMap=new HashMap<String,MapReduceAggregation>();
      for(String current: aggregationFields) {
         String[] values=current.split(":");
         if (values.length < 2 ) {
            aggregationMap.put(values[0],MapReduceAggregation.Sum);
         } else {
            String aggregationType=values[1];
            if ( MapReduceAggregation.Sum.name().equals(aggregationType) ) {
               aggregationMap.put(values[0], MapReduceAggregation.Sum);
            } else if ( MapReduceAggregation.Avg.name().equals(aggregationType) ) {
               aggregationMap.put(values[0], MapReduceAggregation.Avg);
            } else if ( MapReduceAggregation.Max.name().equals(aggregationType) ) {
               aggregationMap.put(values[0], MapReduceAggregation.Max);
            } else if ( MapReduceAggregation.Min.name().equals(aggregationType) ) {
               aggregationMap.put(values[0], MapReduceAggregation.Min);
            } else if ( MapReduceAggregation.Count.name().equals(aggregationType) ) {
               aggregationMap.put(values[0], MapReduceAggregation.Count);
            } else {
               aggregationMap.put(values[0], MapReduceAggregation.Sum);
            }
         }
      }
      return handleRequest(template,query, collectionName, groupList, aggregationMap);
   }

   /**
    * The aggregations sit in a HashMap, so field order in the generated JavaScript is not fixed,
    * but both sections iterate the same map.
    */
   public List<RowMap> handleRequest(MongoTemplate template,Query query,String collectionName,List<String> groupList,Map<String,MapReduceAggregation> aggregation) throws TemplateException, IOException {
      Map<String,Object> dataMap=new HashMap<String,Object>();
      dataMap.put("groupList",groupList);
      dataMap.put("aggrList",aggregation);

      String map=getEmitSection(dataMap);
      String reduce=getReduceSection(dataMap);
      List<RowMap> rows=onMapReduce(template,query,collectionName,map,reduce);
      for(RowMap row:rows){
         for(Map.Entry<String,MapReduceAggregation> entry:aggregation.entrySet()){
            if ( entry.getValue() == MapReduceAggregation.Avg ) {
               // Example: a group with qty values 4 and 6 reduces to qty 10 and count 2, giving
               // 10/2 = 5.0. A key emitted once is not reduced by MongoDB, so its value is the
               // emitted {count:1, qty:this.qty} and divides by 1.
               row.put(entry.getKey(), ((Number) row.get(entry.getKey())).doubleValue()/((Number) row.get("count")).doubleValue());
            }
         }
      }
      return rows;
   }

   /**
    * INLINE output returns the results in the command result instead of writing a collection, and
    * the Query's criteria filter the input documents. Each result holds the group key under _id
    * and the reduced object under value; both go into one row, e.g. {_id:{shop:"A"},
    * value:{count:2, qty:10}} becomes {shop:A, count:2, qty:10}.
    */
   public List<RowMap> onMapReduce(MongoTemplate template, Query query, String collectionName, String map, String reduce)
   {
      DBCollection dbCollection=template.getCollection(collectionName);
      // The output collection is null because INLINE output needs none.
      MapReduceCommand mapReduce = new MapReduceCommand(dbCollection, map, reduce, null, MapReduceCommand.OutputType.INLINE, query.getQueryObject());
      MapReduceOutput mapReduceOutput = dbCollection.mapReduce(mapReduce);
      CommandResult commandResult = mapReduceOutput.getCommandResult();
      BasicDBList dbList = (BasicDBList) commandResult.get("results");

      List<RowMap> response=new ArrayList<RowMap>();
      for (int i = 0; i < dbList.size(); i++) {
         BasicDBObject row = (BasicDBObject) dbList.get(i);

         Map<String, Object> dataGroup = (Map<String, Object>) row.get("_id");
         Map<String, Object> dataReduce = (Map<String, Object>) row.get("value");
         RowMap rowMap=new RowMap();
         rowMap.putAll(dataGroup);
         rowMap.putAll(dataReduce);

         response.add(rowMap);
      }
      return response;
   }
}
