package com.netease.livestreamingFilter.filter;

import com.netease.livestreamingFilter.gles.RenderQuad;
import com.netease.livestreamingFilter.gles.ShaderProgram;
import com.netease.livestreamingFilter.gles.ShaderProgram.ProgramType;

/**
 * Static helpers that map a filter id to the shader program and kernel used to draw a RenderQuad.
 */
public class Filters {

	private static final boolean DEBUG_ENABLED = false;

	/**
	 * Some constants describing the filter config.
	 */
	public final static int        FILTER_NONE           = 0x00000000;

	public final static int        FILTER_BLACK_WHITE    = 0x00000001;

	public final static int        FILTER_NIGHT          = 0x00000002;

	public final static int        FILTER_BLUR           = 0x00000004;

	public final static int        FILTER_WHITEN         = 0x00000010;

	public final static int        FILTER_SEPIA          = 0x00000012;
	
	/**
	 * Accepts ids 0 to 15 inclusive, and the whiten and sepia ids.
	 */
	public static boolean isValidFilter(int filter) {
		if ((filter < 0 || filter > 0x0000000F) && filter != FILTER_WHITEN && filter != FILTER_SEPIA) {
			return false;
		}
		return true;
	}

	/**
	 * Reconfigures shader according to specified filter.
	 *
	 * @param rect The quad to adjust.
	 * @param newFilter The newly requested filter.
	 * @throws RuntimeException if an invalid filter is used.
	 */
	public static void applyFilter(RenderQuad rect, int newFilter) {

		ProgramType programType = null;
		float[] kernel = null;
		float colorAdj = 0.0f;

		/*
		 * Select an appropriate filter.
		 */
		switch (newFilter) {
		case FILTER_NONE:
			programType = ProgramType.TEXTURE_EXT;
			break;
		case FILTER_BLACK_WHITE:
			programType = ProgramType.TEXTURE_EXT_BW;
			break;
		case FILTER_WHITEN:
			programType = ProgramType.TEXTURE_EXT_WHITEN;
			break;
		case FILTER_NIGHT:
			programType = ProgramType.TEXTURE_EXT_NIGHT;
			break;
		// The blur is the only mode that carries a convolution kernel. Every other mode leaves
		// kernel null, so no kernel is sent.
		case FILTER_BLUR:
			programType = ProgramType.TEXTURE_EXT_FILT;
			// This is a 3x3 Gaussian. The weights add up to 16/16 = 1, so overall brightness is
			// kept.
			kernel = new float[] {
			          1f/16f, 2f/16f, 1f/16f,
			          2f/16f, 4f/16f, 2f/16f,
			          1f/16f, 2f/16f, 1f/16f
			};
			colorAdj = 0.0f;
			break;

		case FILTER_SEPIA:
			programType = ProgramType.TEXTURE_EXT_SEPIA;
			break;
		// An unknown id throws before rect is touched, so the current program stays in place.
		default:
			throw new RuntimeException("Unknown filter mode " + newFilter);
		}

		// Only build a new program if the program type changed.
		if (programType != rect.getProgram().getProgramType()) {
			rect.setProgram(new ShaderProgram(programType));
		}
		// Update the filter kernel (if any).
		if (kernel != null) {
			rect.getProgram().setKernel(kernel, colorAdj);
		}
	}
}
