/*
 * Groups a list of pictures by their type id into an expandable list with one header per type and
 * one child row per header. The constructor computes the sorted distinct type ids and, for each,
 * an array of PictureParam built from the matching pictures. The header shows the type name taken
 * from the group's first entry and the entry count. The single child row is a GridView of four
 * columns, sized from the device pixels, whose adapter receives that group's whole array. The
 * group count and group labels are recomputed from the picture list on every call, while the child
 * arrays are rebuilt only in the constructor and in getChild.
 */
package com.belvarex.plugin.ui.syssettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.beans.Picture;
import com.belvarex.plugin.ui.beans.PictureParam;
import com.belvarex.plugin.utils.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Adapter_headimage_list extends BaseExpandableListAdapter {
	Context mcontext;
	private Adapter_headimage_gradview adapterGradView;
	private ExpandableListView headImage_view;
	/**
	 * groups[i] is a type id as text, and children[i] holds every picture of that type in list
	 * order, so the two arrays always have the same length.
	 */
	public String[] groups = null;
	public PictureParam[][] children = null;
	private  int[] wh;
	String extensionId;
	ArrayList<Picture> pictures;
	public Adapter_headimage_list(Context mcontext,ArrayList<Picture> pictures,String extensionId) {
		super();
		wh=Common.getDevicePix(mcontext);
		this.mcontext = mcontext;
		this.pictures=pictures;
		this.extensionId=extensionId;
		groups=getGroup();
		
		children=getChild();
	}

	/**
	 * Collects each picture's type id as text, removes duplicates with a set and sorts the rest as
	 * strings, so ids 2, 9 and 10 come out as "10", "2", "9". An empty picture list gives an empty
	 * array.
	 */
	private String[] getGroup(){
		List<String> list=new ArrayList<String>();
		for(Picture picture:pictures){
			list.add(picture.getTypeId()+"");
		}
		Set<String> set = new HashSet<String>(list);
		String[] strings  = set.toArray(new String[0]); 
		Arrays.sort(strings);
		return strings;
	}
	
	/**
	 * Works in two passes: it first counts the pictures of each type, then fills an array of
	 * exactly that size for each group.
	 */
	private PictureParam[][] getChild(){
		String typeIdS[]=getGroup();
		PictureParam childrens[][]=new PictureParam[typeIdS.length][];
		PictureParam group[]=null;
		List<Integer> list=new ArrayList<Integer>();
		for(int i=0;i<typeIdS.length;i++){
			int num=0;
			for(int j=0;j<pictures.size();j++){
				Picture picture=pictures.get(j);
				if(Long.parseLong(typeIdS[i])==picture.getTypeId()){num++;}
			}
			list.add(num);
		}
		// The group order comes from getGroup, so index i here matches groups[i] and list.get(i).
		for(int i=0;i<this.getGroup().length;i++){
			int count=0;
			for(Picture picture:pictures){
				long id=Long.parseLong(this.getGroup()[i]+"");
				if(id==picture.getTypeId()){
					// Each group id comes from at least one picture, so every group gets its own
					// array on its first match and none is left null or empty.
					if(count==0){
						group=new PictureParam[list.get(i)];
					}
					String headImageUrl;
					// The image URL is the first entry of the picture's URL list with the picture
					// code appended to it.
					headImageUrl=picture.getPicUrls().get(0)+picture.getPicCode();
					String name=picture.getName();
					PictureParam pa=new PictureParam();
					pa.setHeadImageUrl(headImageUrl);
					pa.setName(name);
					pa.setType(picture.getTypeName());
					pa.setPicCode(picture.getPicCode());				
					group[count]=pa;
					count++;	
				}
			}
			childrens[i]=group;
		}
		return childrens;
	}

	/**
	 * Recomputed from the picture list each time, so it stays equal to groups.length as long as
	 * that list is unchanged.
	 */
	public int getGroupCount() {		
		return this.getGroup().length;
	}

	/**
	 * Each group has exactly one child row, the grid that shows all of that group's pictures.
	 */
	public int getChildrenCount(int groupPosition) {
		
		return 1;
	}

	public Object getGroup(int groupPosition) {
		
		return this.getGroup()[groupPosition];
	}

	/**
	 * Rebuilds every child array before indexing. With one child per group, childPosition is 0
	 * here and returns the group's first picture.
	 */
	public Object getChild(int groupPosition, int childPosition) {	
		children=getChild();
		return children[groupPosition][childPosition];
	}

	public long getGroupId(int groupPosition) {
		
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
	
		return childPosition;
	}

	/**
	 * Ids are plain positions, which stay stable because the groups are rebuilt in the same sorted
	 * order each time.
	 */
	public boolean hasStableIds() {
		
		return true;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		holderHeadImage holder;
		if (convertView == null) {
			holder = new holderHeadImage();
			convertView = LayoutInflater.from(mcontext).inflate(
					R.layout.item_headimage_type, null);
			holder.headImageType = (TextView) convertView.findViewById(R.id.headimage_type);
			holder.headImageTypeCount = (TextView) convertView.findViewById(R.id.headimage_type_count);
			convertView.setTag(holder);
		} else {
			holder = (holderHeadImage) convertView.getTag();
		}
		// Every group array has at least one entry, so reading index 0 for the type name cannot
		// fall outside the array.
		String count=children[groupPosition].length+"";
		    PictureParam pa=children[groupPosition][0];
		    holder.headImageType.setText(pa.getType());
		    holder.headImageTypeCount.setText(" ("+count+")");
		
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View layoutGradView = LayoutInflater.from(mcontext).inflate(
				R.layout.item_headimage_gradview, null);
		int length=children[groupPosition].length;
		// Rows are the entry count divided by four, rounded up. Six entries give 6/4 + 1 = 2 rows,
		// and with wh[0] = 1080 the height is 2*270 + 2*20 = 580.
		int row_gradview=(length)/4+((length)%4>0?1:0); // gradview多少行
		AbsListView.LayoutParams lps = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				row_gradview * (wh[0] / 4)
						+ row_gradview*20);
		layoutGradView.setLayoutParams(lps);
		GridView gv = (GridView)layoutGradView.findViewById(R.id.headimage_gridview);
		
			// A new grid adapter is created each time a child row is drawn, and the field keeps
			// only the latest one.
			adapterGradView=new Adapter_headimage_gradview(mcontext, children[groupPosition], groupPosition, childPosition,this.extensionId);
			gv.setAdapter(adapterGradView);
		
		return layoutGradView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		return true;}
	
	
	
	/**
	 * Caches the header's text views in the view's tag so a recycled header skips findViewById.
	 * Only the first two fields are set here.
	 */
	class holderHeadImage {
		TextView headImageType;
		TextView headImageTypeCount;
		ImageView imageViewPicture;
		TextView textViewName;
	}

}
