/*
 * Downloads the XML description of one banner and builds an AWBanner from it using android.sax
 * listeners. loadBannerStructure first registers a listener tree and then parses the stream in a
 * single pass. The listeners write straight into the local result. The instance fields carry state
 * from one callback to the next: the image block that is open, its best candidate so far, and the
 * orientation being read. For each Images block one source is picked, by display width or, for
 * fullscreen banners, by aspect ratio, and it is substituted into the matching img tags of the
 * content HTML. These fields belong to the instance, so two loads running at the same time on one
 * instance would share them.
 */
package ru.vellavio.adwired;

import android.content.Context;
import android.graphics.Point;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;

import ru.vellavio.adwired.menu.BaseMenuElement;
import ru.vellavio.adwired.menu.CallBackMenuElement;
import ru.vellavio.adwired.menu.OpenLinkMenuElement;
import ru.vellavio.adwired.menu.PhoneCallMenuElement;
import ru.vellavio.adwired.menu.SendEmailMenuElement;
import ru.vellavio.adwired.menu.ShowOnMapMenuElement;

final public class AWClient implements IAWBannerStructureFiller {
	
	/**
	 * These substrings are searched for in the lowercased name of an Images block. A match decides
	 * which display side that block's image widths are compared with.
	 */
	private final static String PORTRAIT_IMG = "portrait";
	private final static String LANDSCAPE_IMG = "landscape";
	
	/**
	 * Identifier of the banner being loaded. The Callback start listener passes it to every
	 * CallBackMenuElement it creates.
	 */
	private String m_Id;
	private URL m_Url;
	/**
	 * Context given at construction. It is used for the display size, for FileCacher and for every
	 * menu element created while parsing.
	 */
	private Context m_Context;
	/**
	 * The name attribute of the Images element that is currently open. It is reset to null when
	 * that block closes.
	 */
	private String m_ImageBlockName;
	/**
	 * Source of the best candidate so far in the open Images block. A null value means no image
	 * has been chosen, and then no rewrite happens.
	 */
	private String m_ImageBlockSrc = null;
	/**
	 * Width of the best non-fullscreen candidate. The starting value of 0 is below any display
	 * side, so the first valid candidate always replaces it.
	 */
	private int m_ImageBlockWidth = 0;
	/**
	 * Aspect ratio (h/w) of the best fullscreen candidate. Because it starts at 0, the distance
	 * from the display ratio starts at that whole ratio, so the first valid candidate always wins.
	 */
	private float m_ImageBlockAR = 0;
	
	/**
	 * The orientation whose element is open. The shared IsOrigin, Left, Top, Width and Height
	 * listeners write into it.
	 */
	private AWOrientation m_Orientation;
	
	public AWClient(Context context) {
		
	 	m_Context = context;
	}
	
	/**
	 * Returns the filled banner, or null when the URL cannot be built or the download or parse
	 * throws. All listeners are registered before parsing begins, the parser then calls them in
	 * document order, and a few flags are adjusted after parsing ends.
	 */
	@Override
	public AWBanner loadBannerStructure(String aBannerIdentifier) {
        
        final Point displSize = Utilites.getDisplaySize(m_Context);
        // Height divided by width; for example, 1080x1920 gives about 1.78. Fullscreen images are
        // compared against this ratio.
        final float displAR = (float) displSize.y / displSize.x;
 
		m_Id = aBannerIdentifier;
		// A parse that stopped inside an Images block leaves no choice behind for this one.
		m_ImageBlockWidth = 0;
		m_ImageBlockAR = 0;
		m_ImageBlockSrc = null;
		
		try {
			// The XML is read from banner.xml, appended to the path that
			// Utilites.compileAddContentPath returns for this identifier.
			m_Url = new URL(Utilites.compileAddContentPath(aBannerIdentifier, false) + "banner.xml");
		} catch (MalformedURLException e1) {
		
			return null;
		} 
        
        // Declared final so the anonymous listeners can capture it. They fill its fields as
        // elements close.
        final AWBanner result = new AWBanner (aBannerIdentifier);
        
        RootElement root = new RootElement("root");
    	// android.sax throws during parsing when a required child is missing. The catch around the
    	// parse then returns null, so a file without Type or Content produces no banner.
    	root.requireChild("Type").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_Type = AWBannerType.parseString(body);
			}
		});
    	root.getChild("OffLine").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Flags in this file become true only for the exact text 1 after trimming. Any
				// other text, such as true, gives false.
				result.m_OffLineFlag = body.trim().equals("1");
			}
		});
    	root.getChild("ConnectionType").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The body is trimmed and prefixed, so a body of 3G is looked up as CONNECTION_3G.
				result.m_ConnectionType = CONNECTION_TYPE.parseString("CONNECTION_" + body.trim());
			}
		});
    	root.getChild("Advanced").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_AdvancedFlag = body.trim().equals("1");
			}
		});  	
    	root.getChild("DirectInteraction").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_DirectInteraction = body.trim().equals("1");
			}
		});
    	root.getChild("IsCloseable").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_ClosableFlag = body.trim().equals("1");
			}
		});
    	root.getChild("StopTime").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_StopTime = Utilites.StringToInt(body);
			}
		});
    	root.getChild("ViewsMax").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_MaxViews = Utilites.StringToInt(body);
			}
		});
       	root.getChild("PageFrequency").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_PageFrequency = Utilites.StringToInt(body);
			}
		}); 
       	root.getChild("CloseDelay").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_CloseButtonDelay = Utilites.StringToFloat(body);
			}

		});
       	root.getChild("AutocloseTime").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_AutocloseTime = Utilites.StringToFloat(body);
			}

		});
       	root.getChild("AfterCloseType").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_AfterCloseType = AFTER_CLOSE_REJECTOR_TYPE.parseString(body);
			}
		});
       	root.getChild("OffAfterClose").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The value is stored only if AfterCloseType has already been read and matches
				// this type. If OffAfterClose comes before AfterCloseType in the file, its value
				// is lost. OffForSecond fills the same parameter for the other type.
				if (result.m_AfterCloseType == AFTER_CLOSE_REJECTOR_TYPE.OFF_AFTER_CLOSE)
				{
					result.m_AfterCloseParameter = Utilites.StringToInt(body);
				}
			}
		});
        root.getChild("OffForSecond").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (result.m_AfterCloseType == AFTER_CLOSE_REJECTOR_TYPE.OFF_FOR_SECOND)
				{
					result.m_AfterCloseParameter = Utilites.StringToInt(body);
				}
			}
		});
    	root.getChild("ClearHtml").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_ClearHtml = body.trim().equals("1");
			}
		});
    	root.getChild("Keywords").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_keyWords = body.trim();
			}
		});
          	
    	// Each child of Interactive appends one menu element when it starts. The shared listeners
    	// below always act on the last entry in the list, which is the entry for the tag that is
    	// currently open.
    	Element elementInteractive = root.getChild("Interactive");
    	
    	// When an interactive child closes, its entry is removed if its content is blank after
    	// trimming. For example, <Phone><Number> </Number></Phone> leaves nothing in the list.
    	EndElementListener emptyInteractiveTagFilter = new EndElementListener() {
			@Override
			public void end() {
				ArrayList<BaseMenuElement> bmeArr = result.m_alInteractive;
				if (bmeArr.size() > 0 &&  bmeArr.get(bmeArr.size() - 1).getContent().trim().equals(""))
					bmeArr.remove(bmeArr.size() - 1);
				
			}
    	};
    	
    	EndTextElementListener insertContentListener = new EndTextElementListener() {
			@Override
			public void end(String body) {
				ArrayList<BaseMenuElement> bmeArr = result.m_alInteractive;
				if (bmeArr.size() > 0) 
					bmeArr.get(bmeArr.size() - 1).setContent(body);
			}
		};
		
		// Blank button text leaves the element's button name as it was.
		EndTextElementListener insertButtonNameListener = new EndTextElementListener() {
			@Override
			public void end(String body) {
				ArrayList<BaseMenuElement> bmeArr = result.m_alInteractive;
				if (bmeArr.size() > 0 && !Utilites.isEmptyString(body))
					bmeArr.get(bmeArr.size() - 1).setButtonName(body);
			}
		};
    	
    	Element elementUrl = elementInteractive.getChild("Url");
        	elementUrl.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					result.m_alInteractive.add(new OpenLinkMenuElement(m_Context));
				}
			});
    	elementUrl.setEndElementListener(emptyInteractiveTagFilter);
    	elementUrl.getChild("Link").setEndTextElementListener(insertContentListener);
    	elementUrl.getChild("Button").setEndTextElementListener(insertButtonNameListener);
    	elementUrl.getChild("Type").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				ArrayList<BaseMenuElement> bmeArr = result.m_alInteractive;
				// The cast holds because the last entry was appended by the Url start listener of
				// this same open tag.
				if (bmeArr.size() > 0 && !Utilites.isEmptyString(body))
					((OpenLinkMenuElement) bmeArr.get(bmeArr.size() - 1)).setType(body);
			}
		});
    	Element elementPhone = elementInteractive.getChild("Phone");
    		elementPhone.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				result.m_alInteractive.add(new PhoneCallMenuElement(m_Context));
			}
		});
    	elementPhone.setEndElementListener(emptyInteractiveTagFilter);
    	elementPhone.getChild("Number").setEndTextElementListener(insertContentListener);
    	elementPhone.getChild("Button").setEndTextElementListener(insertButtonNameListener);
    	Element elementEmail = elementInteractive.getChild("Email");
    		elementEmail.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					result.m_alInteractive.add(new SendEmailMenuElement(m_Context));
				}
			});
    	elementEmail.setEndElementListener(emptyInteractiveTagFilter);
    	elementEmail.getChild("Address").setEndTextElementListener(insertContentListener);
    	elementEmail.getChild("Button").setEndTextElementListener(insertButtonNameListener);
    	Element elementCallBack = elementInteractive.getChild("Callback");
    		elementCallBack.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					result.m_alInteractive.add(new CallBackMenuElement(m_Context, m_Id));
				}
			});
    	elementCallBack.setEndElementListener(emptyInteractiveTagFilter);
    	elementCallBack.getChild("Address").setEndTextElementListener(insertContentListener);
    	elementCallBack.getChild("Button").setEndTextElementListener(insertButtonNameListener);
    	Element elementGps = elementInteractive.getChild("Gps");
    		elementGps.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					result.m_alInteractive.add(new ShowOnMapMenuElement(m_Context));
				}
			});
    	elementGps.setEndElementListener(emptyInteractiveTagFilter);
    	elementGps.getChild("Coordinates").setEndTextElementListener(insertContentListener);
    	elementGps.getChild("Button").setEndTextElementListener(insertButtonNameListener);
    	
    	
    	// Content is required, like Type, so a file without it makes the method return null.
    	Element elementContent = root.requireChild("Content");
    	
    	elementContent.getChild("HTML").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				result.m_ContentHTML = body;
			}
		});
    	
    	Element elementImageList = elementContent.getChild("ImageLists");
    	
        	// ImageLists closes after all of its Images blocks, so caching and the viewport prefix
        	// apply to HTML whose img sources are already rewritten. HTML must come before
        	// ImageLists, or the rewriting has nothing to work on. When there is no ImageLists
        	// element, neither caching nor the prefix happens.
        	elementImageList.setEndElementListener(new EndElementListener() {
				
				@Override
				public void end() {
					
					result.m_ContentHTML = FileCacher.getInstance(m_Context).cacheHtmlFile(result.m_ContentHTML);
					
					if (!result.m_ClearHtml) {
						// The prefix is added only when ClearHtml is off and the banner type is
						// STANDART or FULLSCREEN.
						if (result.m_Type == AWBannerType.STANDART || result.m_Type == AWBannerType.FULLSCREEN)
							result.m_ContentHTML = "<meta name=viewport content=target-densitydpi=device-dpi/>" + result.m_ContentHTML;
					}				
					
				}});
    	
        	
        	
        	Element elementImages = elementImageList.getChild("Images");
        	
        		elementImages.setStartElementListener(new StartElementListener() {
					
					@Override
					public void start(Attributes attributes) {
						
						// If the name attribute is missing, this is null, no image of this block
						// is chosen, and no tag is rewritten.
						m_ImageBlockName = attributes.getValue("name");
						
					}
        			
				});
        		
        		elementImages.setEndElementListener(new EndElementListener() {
					@Override
					public void end() {
						
						String html = result.m_ContentHTML;
						
						if (m_ImageBlockName != null && m_ImageBlockSrc != null) {
							
							// replaces the block name in matching <img src="..."> tags with the chosen image source
							String pattern = "(<\\s*img.*?src\\s*=\\s*\")(\\s*" + m_ImageBlockName + "\\s*)(\")(.*?>)";
							
							// Group 1 is the tag up to the opening quote, 2 is the block name with
							// optional spaces, 3 is the closing quote, and 4 is the rest up to the
							// first >. For example, with block name logo_portrait and chosen
							// source a/b.png, <img src="logo_portrait"> becomes <img src="a/b.png"
							// width="100%" >, or the same without width when ClearHtml is on.
							// Without DOTALL, . does not match line breaks, so a tag is rewritten
							// only if no line break lies between img and its >.
							if (result.m_ClearHtml)
								html = html.replaceAll(pattern, "$1" + m_ImageBlockSrc + "$3 $4");
							else
								html = html.replaceAll(pattern, "$1" + m_ImageBlockSrc + "$3 width=\"100%\" $4");
								
							
						}
						
						result.m_ContentHTML = html;
						// The block state is reset even when nothing was replaced, so the next
						// Images block starts with no candidate.
						m_ImageBlockWidth = 0;
                        m_ImageBlockAR = 0;
						m_ImageBlockSrc = null;
						m_ImageBlockName = null;
					}
				});
        		
        	
        	Element elementImage = elementImages.getChild("Image");
        	
        	   elementImage.setStartElementListener(new StartElementListener() {
						
						@Override
						public void start(Attributes attributes) {

							// Candidates whose width comes out 0 or less are skipped, and
							// fullscreen ones are also skipped when their height is 0 or less.
							int w = Utilites.StringToInt(attributes.getValue("width"));
                            int h = Utilites.StringToInt(attributes.getValue("height"));

							String src = attributes.getValue("src");

                            // Non-fullscreen banners choose an image by width against one display
                            // side. Fullscreen banners choose by how close the image's aspect
                            // ratio is to the display's.
                            if (result.m_Type != AWBannerType.FULLSCREEN) {

                                if (m_ImageBlockName != null && (src != null) && (w > 0)) {

                                    int displaySide = 0;

                                    String lcBlockName = m_ImageBlockName.toLowerCase();

                                    // A block name containing "portrait" is compared with the
                                    // display width (x), and "landscape" with the display height
                                    // (y). Any other name makes displaySide 0, so no image is chosen
                                    // for that block.
                                    if (lcBlockName.contains(PORTRAIT_IMG)) {
                                        displaySide = displSize.x;
                                    } else if (lcBlockName.contains(LANDSCAPE_IMG)) {
                                        displaySide = displSize.y;
                                    }

                                    if (displaySide != 0) {

                                        // Example: display 720 wide, a portrait block, and widths
                                        // 480, 1080 and 800 in that order. 480 is taken because
                                        // 0<720, 1080 because 480<720, and 800 because
                                        // 720<800<1080. While the best width is below the side,
                                        // the next candidate replaces it whatever its width. Once
                                        // the best width reaches the side, only a width strictly
                                        // between the side and the best replaces it, so an exact
                                        // 720 is kept.
                                        if ((m_ImageBlockWidth < displaySide) || (displaySide < w && w < m_ImageBlockWidth)) {

                                            m_ImageBlockWidth = w;
                                            m_ImageBlockSrc = src;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                if (m_ImageBlockName !=null && src !=null && w > 0 && h > 0) {

                                    float ar = (float)h/w;

                                    // Example: with a display ratio of 1.78, a 1080x1920 image
                                    // (1.78, distance 0) beats the starting 0. A later 768x1024
                                    // image (1.33, distance 0.44) loses. Because the comparison is
                                    // strict, an equal distance keeps the earlier image.
                                    if (Math.abs(ar - displAR)< Math.abs(m_ImageBlockAR - displAR)) {

                                        m_ImageBlockAR = ar;
                                        m_ImageBlockSrc = src;
                                    }
                                }

                            }

						}
					});
        		
        	
    	root.getChild("ContentAdvanced").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The advanced content text is handed to FileCacher, and whatever cacheHtmlFile
				// returns is stored.
				result.m_ContentAdvanced = FileCacher.getInstance(m_Context).cacheHtmlFile(body);
			}
		});
    	
    	// Each of the four children creates a new AWOrientation of its own type when it starts.
    	// The child elements fill that orientation, and it is added to the banner when its element
    	// closes.
    	Element elementOrientations = root.getChild("Orientations");
    	
    	Element elementPortrait = elementOrientations.getChild("OrientationNormal");
    	Element elementLandscape = elementOrientations.getChild("OrientationLeft");
    	Element elementReverseLandscape = elementOrientations.getChild("OrientationRight");
    	Element elementReversePortrait = elementOrientations.getChild("OrientationReverse");
    	
    		elementPortrait.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					m_Orientation = new AWOrientation(ORIENTATION_TYPE.PORTRAIT);
				}
			});
    		
    		elementLandscape.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					m_Orientation = new AWOrientation(ORIENTATION_TYPE.LANDSCAPE);
				}
			});
    		
    		elementReverseLandscape.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					m_Orientation = new AWOrientation(ORIENTATION_TYPE.REVERSE_LANDSCAPE);
				}
			});
    		
    		elementReversePortrait.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					m_Orientation = new AWOrientation(ORIENTATION_TYPE.REVERSE_PORTRAIT);
				}
			});
    		
    		EndElementListener orientationComplete = new EndElementListener() {
				@Override
				public void end() {
					// The orientation is added only at the end tag, after its children have filled
					// it. A null orientation list on the banner means nothing is collected.
					if (m_Orientation !=null && result.m_alOrientations !=null) {
						result.m_alOrientations.add(m_Orientation);
					}
				}
			};
    		
    		elementPortrait.setEndElementListener(orientationComplete);
    		elementLandscape.setEndElementListener(orientationComplete);
    		elementReverseLandscape.setEndElementListener(orientationComplete);
    		elementReversePortrait.setEndElementListener(orientationComplete);
    		
    		EndTextElementListener originListener = new EndTextElementListener() {
				@Override
				public void end(String body) {
					if (m_Orientation !=null) {
						// IsOrigin is compared without trimming, unlike the flags above, so " 1 "
						// gives false.
						m_Orientation.isOrigin = "1".equals(body);
					}					
				}
			};
			
    		EndTextElementListener leftListener = new EndTextElementListener() {
						
						@Override
						public void end(String body) {
							if (m_Orientation !=null) {
								m_Orientation.left = Utilites.StringToFloat(body);
							}
						}
					};
			EndTextElementListener topListener = new EndTextElementListener() {

						@Override
						public void end(String body) {

							if (m_Orientation !=null) {
								m_Orientation.top = Utilites.StringToFloat(body);
							}
						}
					};
					
			EndTextElementListener widthListener = new EndTextElementListener() {

						@Override
						public void end(String body) {

							if (m_Orientation !=null) {
								m_Orientation.width = Utilites.StringToFloat(body);
							}
							
						}
					};
					
			EndTextElementListener heightListener = new EndTextElementListener() {
						@Override
						public void end(String body) {
							if (m_Orientation !=null) {
								m_Orientation.height = Utilites.StringToFloat(body);
							}
							
						}
					};
    		
			
    			
			// The same listener objects serve all four orientation elements. This works because
			// they write into m_Orientation, which the start listener of the open element has just
			// replaced.
			Element isOriginElement0 = elementPortrait.getChild("IsOrigin");
			Element leftElement0 = elementPortrait.getChild("Left");
			Element topElement0 = elementPortrait.getChild("Top");
			Element widthElement0 = elementPortrait.getChild("Width");
			Element heightElement0 = elementPortrait.getChild("Height");
				
			isOriginElement0.setEndTextElementListener(originListener);
			leftElement0.setEndTextElementListener(leftListener);
			topElement0.setEndTextElementListener(topListener);
			widthElement0.setEndTextElementListener(widthListener);
			heightElement0.setEndTextElementListener(heightListener);
				
			Element isOriginElement1 = elementLandscape.getChild("IsOrigin");
			Element leftElement1 = elementLandscape.getChild("Left");
			Element topElement1 = elementLandscape.getChild("Top");
			Element widthElement1 = elementLandscape.getChild("Width");
			Element heightElement1 = elementLandscape.getChild("Height");
				
			isOriginElement1.setEndTextElementListener(originListener);
			leftElement1.setEndTextElementListener(leftListener);
			topElement1.setEndTextElementListener(topListener);
			widthElement1.setEndTextElementListener(widthListener);
			heightElement1.setEndTextElementListener(heightListener);
				
			Element isOriginElement2 = elementReverseLandscape.getChild("IsOrigin");
			Element leftElement2 = elementReverseLandscape.getChild("Left");
			Element topElement2 = elementReverseLandscape.getChild("Top");
			Element widthElement2 = elementReverseLandscape.getChild("Width");
			Element heightElement2 = elementReverseLandscape.getChild("Height");
				
			isOriginElement2.setEndTextElementListener(originListener);
			leftElement2.setEndTextElementListener(leftListener);
			topElement2.setEndTextElementListener(topListener);
			widthElement2.setEndTextElementListener(widthListener);
			heightElement2.setEndTextElementListener(heightListener);
			
			Element isOriginElement3 = elementReversePortrait.getChild("IsOrigin");
			Element leftElement3 = elementReversePortrait.getChild("Left");
			Element topElement3 = elementReversePortrait.getChild("Top");
			Element widthElement3 = elementReversePortrait.getChild("Width");
			Element heightElement3 = elementReversePortrait.getChild("Height");
				
			isOriginElement3.setEndTextElementListener(originListener);
			leftElement3.setEndTextElementListener(leftListener);
			topElement3.setEndTextElementListener(topListener);
			widthElement3.setEndTextElementListener(widthListener);			
			heightElement3.setEndTextElementListener(heightListener);
			
    	// try-with-resources closes the stream. Any exception, including a missing required child,
    	// returns null and discards the partly filled banner.
    	try (InputStream is = m_Url.openConnection().getInputStream()) {
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			return null;
		}
		
    	 // These overrides run after parsing, so the order of elements in the file does not
    	 // matter. DirectInteraction, or a connection type of 3G or WIFI, clears the offline flag
    	 // whatever the OffLine text was.
    	 if (result.m_DirectInteraction) {
				result.m_OffLineFlag = false;
		}
		
    	 if (result.m_ConnectionType == CONNECTION_TYPE.CONNECTION_3G
					|| result.m_ConnectionType == CONNECTION_TYPE.CONNECTION_WIFI)
			{
			result.m_OffLineFlag = false;
			}
		
        return result;
        
	}
	
}
