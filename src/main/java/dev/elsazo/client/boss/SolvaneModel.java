/*
 * Builds and poses a boss model made of a body with head, crown spikes, an eclipse disk ringed
 * with rays, a cape, a skirt, two arms holding a sceptre, and two rings of stars. createBodyLayer
 * defines the whole part tree by name. The constructor walks those same names to keep handles on
 * the parts it animates. m_6973_ runs each frame: it first passes over every part, then sets
 * rotations and scale from the entity's state, eclipse flag and stage, and finally hands off to a
 * shared AnimationController. The names in the constructor's lookup chains must match
 * createBodyLayer's nesting exactly, or those lookups fail.
 */
package dev.elsazo.client.boss;

import dev.elsazo.boss.solvane.SolvaneEntity;
import dev.elsazo.client.anim.AnimationController;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * Accepts any Entity, but only a SolvaneEntity supplies phase, eclipse flag and stage. Any other
 * entity gets phase 0, normal speed and a shrink factor of 1.0.
 */
public class SolvaneModel<T extends Entity> extends HierarchicalModel<T> {
	/**
	 * Holds the outer part handed to the constructor. The part createBodyLayer names "root" is its
	 * child, so every lookup below starts with an extra "root" step.
	 */
	private final ModelPart root;
	private final ModelPart body;
	private final ModelPart head;
	private final ModelPart crownOrbit;
	private final ModelPart eclipse;
	private final ModelPart cape;
	private final ModelPart capeLeft;
	private final ModelPart capeRight;
	private final ModelPart skirt;
	private final ModelPart rightArm;
	private final ModelPart leftArm;
	private final ModelPart sceptre;
	/**
	 * Unlike crownOrbit, which sits under head, this ring is a child of the inner "root" part
	 * directly, so it is not nested under body or head.
	 */
	private final ModelPart orbit;

	/**
	 * Each field is reached through the same chain of names that createBodyLayer nests the part
	 * under. Renaming or re-parenting a part there without changing its chain here breaks that
	 * field's lookup. Parts with no field here, such as collar, the pauldrons, crown spikes and
	 * stars, are only moved through their parents.
	 */
	public SolvaneModel(ModelPart root) {
		this.root = root;
		this.body = root.m_171324_("root").m_171324_("body");
		this.head = root.m_171324_("root").m_171324_("body").m_171324_("head");
		this.crownOrbit = root.m_171324_("root").m_171324_("body").m_171324_("head").m_171324_("crown_orbit");
		this.eclipse = root.m_171324_("root").m_171324_("body").m_171324_("head").m_171324_("eclipse");
		this.cape = root.m_171324_("root").m_171324_("body").m_171324_("cape");
		this.capeLeft = root.m_171324_("root").m_171324_("body").m_171324_("cape").m_171324_("cape_l");
		this.capeRight = root.m_171324_("root").m_171324_("body").m_171324_("cape").m_171324_("cape_r");
		this.skirt = root.m_171324_("root").m_171324_("body").m_171324_("skirt");
		this.rightArm = root.m_171324_("root").m_171324_("body").m_171324_("right_arm");
		this.leftArm = root.m_171324_("root").m_171324_("body").m_171324_("left_arm");
		// The chain passes through right_arm, because the sceptre is built as that arm's child
		// rather than body's.
		this.sceptre = root.m_171324_("root").m_171324_("body").m_171324_("right_arm").m_171324_("sceptre");
		// The chain skips body, matching where createBodyLayer attaches orbit.
		this.orbit = root.m_171324_("root").m_171324_("orbit");
	}

	/**
	 * m_6973_ begins every frame by walking all parts reachable from this returned part.
	 */
	@Override
	public @NotNull ModelPart m_142109_() {
		return root;
	}

	/**
	 * Every part's pose is an offset from its parent. All parents on the main chain have zero
	 * rotation, so the offsets simply add. For example, head sits at y 24 − 20 − 14.4 = −10.4 in
	 * the layer's space.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// Holds no cubes. It only places a pivot at y 24 that every other part inherits.
		PartDefinition root = partdefinition.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// Posed 20 below root's y, which puts the body pivot at absolute y 4. Its torso cube spans
		// y −14 to 0 from there.
		PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
				.m_171514_(53, 0).m_171481_(-5.0F, -14.0F, -3.0F, 10.0F, 14.0F, 6.0F)
				.m_171514_(141, 59).m_171481_(-5.5F, -13.8F, -3.6F, 11.0F, 7.0F, 0.7F)
				.m_171514_(157, 79).m_171481_(-4.2F, -6.8F, -3.4F, 8.4F, 2.6F, 0.5F)
				.m_171514_(81, 86).m_171481_(-3.6F, -4.4F, -3.4F, 7.2F, 2.2F, 0.5F)
				.m_171514_(182, 43).m_171481_(-5.6F, -2.0F, -3.6F, 11.2F, 2.2F, 7.2F)
				.m_171514_(176, 79).m_171481_(-1.4F, -11.4F, -4.1F, 2.8F, 2.8F, 0.7F)
				.m_171514_(184, 79).m_171481_(-1.0F, -2.3F, -4.0F, 2.0F, 2.6F, 0.6F)
				.m_171514_(166, 59).m_171481_(-5.2F, -14.4F, -3.2F, 10.4F, 1.0F, 6.4F),
				PartPose.m_171423_(0.0F, -20.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// Tilted −0.18 on the first rotation field and set 1.6 back. The two flaps below mirror
		// each other: x ±5, second rotation ∓0.70, third rotation ±0.12.
		PartDefinition collar = body.m_171599_("collar", CubeListBuilder.m_171558_()
				.m_171514_(201, 59).m_171481_(-5.0F, -7.0F, 0.0F, 10.0F, 7.0F, 0.8F)
				.m_171514_(216, 86).m_171481_(-5.4F, -7.6F, -0.2F, 10.8F, 0.8F, 1.2F),
				PartPose.m_171423_(0.0F, -14.0F, 1.6F, -0.18F, 0.0F, 0.0F));

		collar.m_171599_("collar_l", CubeListBuilder.m_171558_()
				.m_171514_(27, 70).m_171481_(0.0F, -6.0F, -0.4F, 3.0F, 6.0F, 0.8F),
				PartPose.m_171423_(5.0F, 0.0F, 0.4F, 0.0F, -0.70F, 0.12F));

		collar.m_171599_("collar_r", CubeListBuilder.m_171558_()
				.m_171514_(36, 70).m_171481_(-3.0F, -6.0F, -0.4F, 3.0F, 6.0F, 0.8F),
				PartPose.m_171423_(-5.0F, 0.0F, 0.4F, 0.0F, 0.70F, -0.12F));

		// The pauldron is posed at zero, so its cube coordinates are effectively body-space. Its
		// four spikes share x 7.2 and y −16.2, with z at −2.6, −0.85, 0.90 and 2.65, which are
		// 1.75 apart. The middle two are 3.4 tall and the outer two 2.4.
		PartDefinition pauldronL = body.m_171599_("pauldron_l", CubeListBuilder.m_171558_()
				.m_171514_(96, 43).m_171481_(3.6F, -15.2F, -3.8F, 5.0F, 3.2F, 7.6F)
				.m_171514_(224, 59).m_171481_(4.0F, -16.4F, -3.2F, 4.4F, 1.4F, 6.4F)
				.m_171514_(220, 43).m_171481_(4.6F, -12.4F, -3.9F, 4.4F, 1.6F, 7.8F),
				PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		pauldronL.m_171599_("pauldron_l_spike0", CubeListBuilder.m_171558_()
				.m_171514_(191, 79).m_171481_(-0.4F, -2.4F, -0.4F, 0.8F, 2.4F, 0.8F)
				.m_171514_(241, 86).m_171481_(-0.3F, -3.3F, -0.3F, 0.6F, 0.9F, 0.6F),
				PartPose.m_171423_(7.2F, -16.2F, -2.6F, 0.0F, 0.0F, 0.55F));

		pauldronL.m_171599_("pauldron_l_spike1", CubeListBuilder.m_171558_()
				.m_171514_(124, 79).m_171481_(-0.4F, -3.4F, -0.4F, 0.8F, 3.4F, 0.8F)
				.m_171514_(245, 86).m_171481_(-0.3F, -4.3F, -0.3F, 0.6F, 0.9F, 0.6F),
				PartPose.m_171423_(7.2F, -16.2F, -0.85F, 0.0F, 0.0F, 0.55F));

		pauldronL.m_171599_("pauldron_l_spike2", CubeListBuilder.m_171558_()
				.m_171514_(129, 79).m_171481_(-0.4F, -3.4F, -0.4F, 0.8F, 3.4F, 0.8F)
				.m_171514_(249, 86).m_171481_(-0.3F, -4.3F, -0.3F, 0.6F, 0.9F, 0.6F),
				PartPose.m_171423_(7.2F, -16.2F, 0.90F, 0.0F, 0.0F, 0.55F));

		pauldronL.m_171599_("pauldron_l_spike3", CubeListBuilder.m_171558_()
				.m_171514_(196, 79).m_171481_(-0.4F, -2.4F, -0.4F, 0.8F, 2.4F, 0.8F)
				.m_171514_(0, 91).m_171481_(-0.3F, -3.3F, -0.3F, 0.6F, 0.9F, 0.6F),
				PartPose.m_171423_(7.2F, -16.2F, 2.65F, 0.0F, 0.0F, 0.55F));

		// Mirror of pauldron_l: every x value and the spikes' third rotation change sign, and the
		// texture offsets differ.
		PartDefinition pauldronR = body.m_171599_("pauldron_r", CubeListBuilder.m_171558_()
				.m_171514_(123, 43).m_171481_(-8.6F, -15.2F, -3.8F, 5.0F, 3.2F, 7.6F)
				.m_171514_(0, 70).m_171481_(-8.4F, -16.4F, -3.2F, 4.4F, 1.4F, 6.4F)
				.m_171514_(0, 59).m_171481_(-9.0F, -12.4F, -3.9F, 4.4F, 1.6F, 7.8F),
				PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		pauldronR.m_171599_("pauldron_r_spike0", CubeListBuilder.m_171558_()
				.m_171514_(201, 79).m_171481_(-0.4F, -2.4F, -0.4F, 0.8F, 2.4F, 0.8F)
				.m_171514_(4, 91).m_171481_(-0.3F, -3.3F, -0.3F, 0.6F, 0.9F, 0.6F),
				PartPose.m_171423_(-7.2F, -16.2F, -2.6F, 0.0F, 0.0F, -0.55F));

		pauldronR.m_171599_("pauldron_r_spike1", CubeListBuilder.m_171558_()
				.m_171514_(134, 79).m_171481_(-0.4F, -3.4F, -0.4F, 0.8F, 3.4F, 0.8F)
				.m_171514_(8, 91).m_171481_(-0.3F, -4.3F, -0.3F, 0.6F, 0.9F, 0.6F),
				PartPose.m_171423_(-7.2F, -16.2F, -0.85F, 0.0F, 0.0F, -0.55F));

		pauldronR.m_171599_("pauldron_r_spike2", CubeListBuilder.m_171558_()
				.m_171514_(139, 79).m_171481_(-0.4F, -3.4F, -0.4F, 0.8F, 3.4F, 0.8F)
				.m_171514_(12, 91).m_171481_(-0.3F, -4.3F, -0.3F, 0.6F, 0.9F, 0.6F),
				PartPose.m_171423_(-7.2F, -16.2F, 0.90F, 0.0F, 0.0F, -0.55F));

		pauldronR.m_171599_("pauldron_r_spike3", CubeListBuilder.m_171558_()
				.m_171514_(206, 79).m_171481_(-0.4F, -2.4F, -0.4F, 0.8F, 2.4F, 0.8F)
				.m_171514_(16, 91).m_171481_(-0.3F, -3.3F, -0.3F, 0.6F, 0.9F, 0.6F),
				PartPose.m_171423_(-7.2F, -16.2F, 2.65F, 0.0F, 0.0F, -0.55F));

		// Its 0.10 first rotation is the value m_6973_ later adds 0.08 to. The side panels, 31
		// tall against the centre's 33, hang from x ±4.4 and are turned ±0.30 on the second
		// rotation field.
		PartDefinition cape = body.m_171599_("cape", CubeListBuilder.m_171558_()
				.m_171514_(6, 0).m_171481_(-4.6F, 0.0F, 0.0F, 9.2F, 33.0F, 0.6F)
				.m_171514_(98, 86).m_171481_(-6.4F, -0.8F, -0.5F, 12.8F, 1.6F, 1.3F)
				.m_171514_(128, 86).m_171481_(-5.6F, -1.1F, -0.9F, 1.8F, 2.2F, 0.6F)
				.m_171514_(134, 86).m_171481_(3.8F, -1.1F, -0.9F, 1.8F, 2.2F, 0.6F),
				PartPose.m_171423_(0.0F, -13.6F, 3.3F, 0.10F, 0.0F, 0.0F));

		cape.m_171599_("cape_l", CubeListBuilder.m_171558_()
				.m_171514_(27, 0).m_171481_(0.0F, 0.0F, 0.0F, 5.0F, 31.0F, 0.55F),
				PartPose.m_171423_(4.4F, 0.2F, 0.1F, 0.0F, 0.30F, -0.05F));

		cape.m_171599_("cape_r", CubeListBuilder.m_171558_()
				.m_171514_(40, 0).m_171481_(-5.0F, 0.0F, 0.0F, 5.0F, 31.0F, 0.55F),
				PartPose.m_171423_(-4.4F, 0.2F, 0.1F, 0.0F, -0.30F, 0.05F));

		// Three tiers widen going down: 11.2, 13.2 and 15.6 wide, starting at y 0, 6 and 12. The
		// skirt is posed at zero relative to body.
		body.m_171599_("skirt", CubeListBuilder.m_171558_()
				.m_171514_(200, 0).m_171481_(-5.6F, 0.0F, -3.6F, 11.2F, 7.0F, 7.2F)
				.m_171514_(154, 0).m_171481_(-6.6F, 6.0F, -4.6F, 13.2F, 7.0F, 9.2F)
				.m_171514_(86, 0).m_171481_(-7.8F, 12.0F, -5.8F, 15.6F, 8.0F, 11.6F)
				.m_171514_(142, 0).m_171481_(-2.3F, 0.4F, -6.2F, 4.6F, 19.2F, 0.5F)
				.m_171514_(0, 43).m_171481_(-6.4F, -0.2F, -3.9F, 1.8F, 6.4F, 7.8F)
				.m_171514_(21, 43).m_171481_(4.6F, -0.2F, -3.9F, 1.8F, 6.4F, 7.8F)
				.m_171514_(211, 79).m_171481_(-7.0F, 17.6F, 5.4F, 14.0F, 2.4F, 1.0F),
				PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// Placed 14.4 up from the body pivot, just above the torso's top face at −14.
		PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_()
				.m_171514_(93, 70).m_171481_(-1.6F, -2.0F, -1.6F, 3.2F, 2.0F, 3.2F)
				.m_171514_(42, 43).m_171481_(-3.6F, -9.2F, -3.6F, 7.2F, 7.2F, 7.2F)
				.m_171514_(26, 59).m_171481_(-4.0F, -9.8F, -4.0F, 8.0F, 1.6F, 8.0F)
				.m_171514_(140, 86).m_171481_(-3.8F, -3.6F, -3.9F, 7.6F, 1.6F, 0.5F)
				.m_171514_(20, 91).m_171481_(-0.6F, -9.6F, -4.3F, 1.2F, 1.4F, 0.5F),
				PartPose.m_171423_(0.0F, -14.4F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The nine front spikes crown0 to crown8 sit on a half-ellipse with semi-axes 3.8 in x and
		// 3.42 in z, at 22.5° steps. For crown1, 3.8·cos 22.5° = 3.5107 and 3.42·sin 22.5° =
		// 1.3088. Heights rise 2.2, 3.2, 4.4, 5.6, 7.0 toward crown4 and fall back symmetrically.
		// The third rotation steps by 0.10, from 0.40 to −0.40.
		head.m_171599_("crown0", CubeListBuilder.m_171558_()
				.m_171514_(158, 86).m_171481_(-0.3F, -2.2F, -0.3F, 0.6F, 2.2F, 0.6F)
				.m_171514_(25, 91).m_171481_(-0.35F, -3.2F, -0.35F, 0.7F, 1.0F, 0.7F),
				PartPose.m_171423_(-3.8F, -9.6F, 0.0F, -0.14F, 0.0F, 0.40F));

		head.m_171599_("crown1", CubeListBuilder.m_171558_()
				.m_171514_(242, 79).m_171481_(-0.3F, -3.2F, -0.3F, 0.6F, 3.2F, 0.6F)
				.m_171514_(29, 91).m_171481_(-0.35F, -4.2F, -0.35F, 0.7F, 1.0F, 0.7F),
				PartPose.m_171423_(-3.5107F, -9.6F, -1.3088F, -0.14F, 0.0F, 0.30F));

		head.m_171599_("crown2", CubeListBuilder.m_171558_()
				.m_171514_(144, 79).m_171481_(-0.3F, -4.4F, -0.3F, 0.6F, 4.4F, 0.6F)
				.m_171514_(33, 91).m_171481_(-0.35F, -5.4F, -0.35F, 0.7F, 1.0F, 0.7F),
				PartPose.m_171423_(-2.6870F, -9.6F, -2.4183F, -0.14F, 0.0F, 0.20F));

		head.m_171599_("crown3", CubeListBuilder.m_171558_()
				.m_171514_(45, 70).m_171481_(-0.3F, -5.6F, -0.3F, 0.6F, 5.6F, 0.6F)
				.m_171514_(37, 91).m_171481_(-0.35F, -6.6F, -0.35F, 0.7F, 1.0F, 0.7F),
				PartPose.m_171423_(-1.4542F, -9.6F, -3.1597F, -0.14F, 0.0F, 0.10F));

		head.m_171599_("crown4", CubeListBuilder.m_171558_()
				.m_171514_(23, 70).m_171481_(-0.3F, -7.0F, -0.3F, 0.6F, 7.0F, 0.6F)
				.m_171514_(41, 91).m_171481_(-0.35F, -8.0F, -0.35F, 0.7F, 1.0F, 0.7F),
				PartPose.m_171423_(0.0F, -9.6F, -3.42F, -0.14F, 0.0F, 0.0F));

		head.m_171599_("crown5", CubeListBuilder.m_171558_()
				.m_171514_(49, 70).m_171481_(-0.3F, -5.6F, -0.3F, 0.6F, 5.6F, 0.6F)
				.m_171514_(45, 91).m_171481_(-0.35F, -6.6F, -0.35F, 0.7F, 1.0F, 0.7F),
				PartPose.m_171423_(1.4542F, -9.6F, -3.1597F, -0.14F, 0.0F, -0.10F));

		head.m_171599_("crown6", CubeListBuilder.m_171558_()
				.m_171514_(148, 79).m_171481_(-0.3F, -4.4F, -0.3F, 0.6F, 4.4F, 0.6F)
				.m_171514_(49, 91).m_171481_(-0.35F, -5.4F, -0.35F, 0.7F, 1.0F, 0.7F),
				PartPose.m_171423_(2.6870F, -9.6F, -2.4183F, -0.14F, 0.0F, -0.20F));

		head.m_171599_("crown7", CubeListBuilder.m_171558_()
				.m_171514_(246, 79).m_171481_(-0.3F, -3.2F, -0.3F, 0.6F, 3.2F, 0.6F)
				.m_171514_(53, 91).m_171481_(-0.35F, -4.2F, -0.35F, 0.7F, 1.0F, 0.7F),
				PartPose.m_171423_(3.5107F, -9.6F, -1.3088F, -0.14F, 0.0F, -0.30F));

		head.m_171599_("crown8", CubeListBuilder.m_171558_()
				.m_171514_(162, 86).m_171481_(-0.3F, -2.2F, -0.3F, 0.6F, 2.2F, 0.6F)
				.m_171514_(57, 91).m_171481_(-0.35F, -3.2F, -0.35F, 0.7F, 1.0F, 0.7F),
				PartPose.m_171423_(3.8F, -9.6F, 0.0F, -0.14F, 0.0F, -0.40F));

		// The five back spikes sit at z 3.6, with x from −3 to 3 in steps of 1.5. They use a first
		// rotation of 0.14, opposite in sign to the front spikes' −0.14.
		head.m_171599_("crownb0", CubeListBuilder.m_171558_()
				.m_171514_(166, 86).m_171481_(-0.3F, -2.4F, -0.3F, 0.6F, 2.4F, 0.6F),
				PartPose.m_171423_(-3.0F, -9.6F, 3.6F, 0.14F, 0.0F, 0.0F));

		head.m_171599_("crownb1", CubeListBuilder.m_171558_()
				.m_171514_(170, 86).m_171481_(-0.3F, -2.4F, -0.3F, 0.6F, 2.4F, 0.6F),
				PartPose.m_171423_(-1.5F, -9.6F, 3.6F, 0.14F, 0.0F, 0.0F));

		head.m_171599_("crownb2", CubeListBuilder.m_171558_()
				.m_171514_(174, 86).m_171481_(-0.3F, -2.4F, -0.3F, 0.6F, 2.4F, 0.6F),
				PartPose.m_171423_(0.0F, -9.6F, 3.6F, 0.14F, 0.0F, 0.0F));

		head.m_171599_("crownb3", CubeListBuilder.m_171558_()
				.m_171514_(178, 86).m_171481_(-0.3F, -2.4F, -0.3F, 0.6F, 2.4F, 0.6F),
				PartPose.m_171423_(1.5F, -9.6F, 3.6F, 0.14F, 0.0F, 0.0F));

		head.m_171599_("crownb4", CubeListBuilder.m_171558_()
				.m_171514_(182, 86).m_171481_(-0.3F, -2.4F, -0.3F, 0.6F, 2.4F, 0.6F),
				PartPose.m_171423_(3.0F, -9.6F, 3.6F, 0.14F, 0.0F, 0.0F));

		// Has no cubes. It is a pivot 14 above the head that m_6973_ spins, carrying the five
		// bstar parts around it.
		PartDefinition crownOrbit = head.m_171599_("crown_orbit", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, -14.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The five bstars lie on a radius of 6.6 at 72° steps. For bstar1, 2.0395² + 6.277² ≈
		// 43.56 = 6.6². Each second rotation grows by 1.2566 (2π/5), matching its position on the
		// ring.
		crownOrbit.m_171599_("bstar0", CubeListBuilder.m_171558_()
				.m_171514_(107, 70).m_171481_(-1.4F, -1.4F, -1.4F, 2.8F, 2.8F, 2.8F)
				.m_171514_(120, 70).m_171481_(-2.6F, -0.2F, -2.6F, 5.2F, 0.4F, 5.2F),
				PartPose.m_171423_(6.60F, 0.0F, 0.0F, 0.4F, 0.0F, 0.2F));

		crownOrbit.m_171599_("bstar1", CubeListBuilder.m_171558_()
				.m_171514_(142, 70).m_171481_(-1.4F, -1.4F, -1.4F, 2.8F, 2.8F, 2.8F)
				.m_171514_(155, 70).m_171481_(-2.6F, -0.2F, -2.6F, 5.2F, 0.4F, 5.2F),
				PartPose.m_171423_(2.0395F, 1.0359F, 6.277F, 0.4F, 1.2566F, 0.2F));

		crownOrbit.m_171599_("bstar2", CubeListBuilder.m_171558_()
				.m_171514_(177, 70).m_171481_(-1.4F, -1.4F, -1.4F, 2.8F, 2.8F, 2.8F)
				.m_171514_(190, 70).m_171481_(-2.6F, -0.2F, -2.6F, 5.2F, 0.4F, 5.2F),
				PartPose.m_171423_(-5.3395F, -1.0459F, 3.8794F, 0.4F, 2.5133F, 0.2F));

		crownOrbit.m_171599_("bstar3", CubeListBuilder.m_171558_()
				.m_171514_(212, 70).m_171481_(-1.4F, -1.4F, -1.4F, 2.8F, 2.8F, 2.8F)
				.m_171514_(225, 70).m_171481_(-2.6F, -0.2F, -2.6F, 5.2F, 0.4F, 5.2F),
				PartPose.m_171423_(-5.3395F, 0.0202F, -3.8794F, 0.4F, 3.7699F, 0.2F));

		crownOrbit.m_171599_("bstar4", CubeListBuilder.m_171558_()
				.m_171514_(0, 79).m_171481_(-1.4F, -1.4F, -1.4F, 2.8F, 2.8F, 2.8F)
				.m_171514_(13, 79).m_171481_(-2.6F, -0.2F, -2.6F, 5.2F, 0.4F, 5.2F),
				PartPose.m_171423_(2.0395F, 1.0255F, -6.277F, 0.4F, 5.0265F, 0.2F));

		// An 11 by 11 disk set 6.2 back from the head pivot and 6 up. m_6973_ turns it on the
		// third rotation field and sets both of its scale fields each frame.
		PartDefinition eclipse = head.m_171599_("eclipse", CubeListBuilder.m_171558_()
				.m_171514_(72, 43).m_171481_(-5.5F, -5.5F, 0.0F, 11.0F, 11.0F, 0.4F),
				PartPose.m_171423_(0.0F, -6.0F, 6.2F, 0.0F, 0.0F, 0.0F));

		// The 24 rays corona0 to corona23 lie on a radius of 7.2 at 15° steps. For corona1,
		// 7.2·cos 15° = 6.9547 and 7.2·sin 15° = 1.8635. Each third rotation is π/2 plus 0.2618
		// per index. Even indices use the 5.2-long cube and odd indices the 2.8-long one.
		eclipse.m_171599_("corona0", CubeListBuilder.m_171558_()
				.m_171514_(35, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(7.2F, 0.0F, 0.1F, 0.0F, 0.0F, 1.5708F));

		eclipse.m_171599_("corona1", CubeListBuilder.m_171558_()
				.m_171514_(250, 79).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(6.9547F, 1.8635F, 0.1F, 0.0F, 0.0F, 1.8326F));

		eclipse.m_171599_("corona2", CubeListBuilder.m_171558_()
				.m_171514_(39, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(6.2354F, 3.6F, 0.1F, 0.0F, 0.0F, 2.0944F));

		eclipse.m_171599_("corona3", CubeListBuilder.m_171558_()
				.m_171514_(0, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(5.0912F, 5.0912F, 0.1F, 0.0F, 0.0F, 2.3562F));

		eclipse.m_171599_("corona4", CubeListBuilder.m_171558_()
				.m_171514_(43, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(3.6F, 6.2354F, 0.1F, 0.0F, 0.0F, 2.6180F));

		eclipse.m_171599_("corona5", CubeListBuilder.m_171558_()
				.m_171514_(4, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(1.8635F, 6.9547F, 0.1F, 0.0F, 0.0F, 2.8798F));

		eclipse.m_171599_("corona6", CubeListBuilder.m_171558_()
				.m_171514_(47, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(0.0F, 7.2F, 0.1F, 0.0F, 0.0F, 3.1416F));

		eclipse.m_171599_("corona7", CubeListBuilder.m_171558_()
				.m_171514_(8, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(-1.8635F, 6.9547F, 0.1F, 0.0F, 0.0F, 3.4034F));

		eclipse.m_171599_("corona8", CubeListBuilder.m_171558_()
				.m_171514_(51, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(-3.6F, 6.2354F, 0.1F, 0.0F, 0.0F, 3.6652F));

		eclipse.m_171599_("corona9", CubeListBuilder.m_171558_()
				.m_171514_(12, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(-5.0912F, 5.0912F, 0.1F, 0.0F, 0.0F, 3.9270F));

		eclipse.m_171599_("corona10", CubeListBuilder.m_171558_()
				.m_171514_(55, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(-6.2354F, 3.6F, 0.1F, 0.0F, 0.0F, 4.1888F));

		eclipse.m_171599_("corona11", CubeListBuilder.m_171558_()
				.m_171514_(16, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(-6.9547F, 1.8635F, 0.1F, 0.0F, 0.0F, 4.4506F));

		eclipse.m_171599_("corona12", CubeListBuilder.m_171558_()
				.m_171514_(59, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(-7.2F, 0.0F, 0.1F, 0.0F, 0.0F, 4.7124F));

		eclipse.m_171599_("corona13", CubeListBuilder.m_171558_()
				.m_171514_(20, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(-6.9547F, -1.8635F, 0.1F, 0.0F, 0.0F, 4.9742F));

		eclipse.m_171599_("corona14", CubeListBuilder.m_171558_()
				.m_171514_(63, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(-6.2354F, -3.6F, 0.1F, 0.0F, 0.0F, 5.2360F));

		eclipse.m_171599_("corona15", CubeListBuilder.m_171558_()
				.m_171514_(24, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(-5.0912F, -5.0912F, 0.1F, 0.0F, 0.0F, 5.4978F));

		eclipse.m_171599_("corona16", CubeListBuilder.m_171558_()
				.m_171514_(67, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(-3.6F, -6.2354F, 0.1F, 0.0F, 0.0F, 5.7596F));

		eclipse.m_171599_("corona17", CubeListBuilder.m_171558_()
				.m_171514_(28, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(-1.8635F, -6.9547F, 0.1F, 0.0F, 0.0F, 6.0214F));

		eclipse.m_171599_("corona18", CubeListBuilder.m_171558_()
				.m_171514_(71, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(0.0F, -7.2F, 0.1F, 0.0F, 0.0F, 6.2832F));

		eclipse.m_171599_("corona19", CubeListBuilder.m_171558_()
				.m_171514_(32, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(1.8635F, -6.9547F, 0.1F, 0.0F, 0.0F, 6.5450F));

		eclipse.m_171599_("corona20", CubeListBuilder.m_171558_()
				.m_171514_(75, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(3.6F, -6.2354F, 0.1F, 0.0F, 0.0F, 6.8068F));

		eclipse.m_171599_("corona21", CubeListBuilder.m_171558_()
				.m_171514_(36, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(5.0912F, -5.0912F, 0.1F, 0.0F, 0.0F, 7.0686F));

		eclipse.m_171599_("corona22", CubeListBuilder.m_171558_()
				.m_171514_(79, 79).m_171481_(-0.35F, -2.6F, -0.2F, 0.7F, 5.2F, 0.4F),
				PartPose.m_171423_(6.2354F, -3.6F, 0.1F, 0.0F, 0.0F, 7.3304F));

		eclipse.m_171599_("corona23", CubeListBuilder.m_171558_()
				.m_171514_(40, 86).m_171481_(-0.35F, -1.4F, -0.2F, 0.7F, 2.8F, 0.4F),
				PartPose.m_171423_(6.9547F, -1.8635F, 0.1F, 0.0F, 0.0F, 7.5922F));

		// Pivot at x −6.8 and 12.8 up from the body pivot. left_arm mirrors it at x +6.8, with
		// every cube's x start moved 1.6 so its extent mirrors this arm's.
		PartDefinition rightArm = body.m_171599_("right_arm", CubeListBuilder.m_171558_()
				.m_171514_(150, 43).m_171481_(-2.6F, -1.0F, -1.8F, 3.6F, 7.0F, 3.6F)
				.m_171514_(59, 59).m_171481_(-3.5F, 4.2F, -2.7F, 5.4F, 3.4F, 5.4F)
				.m_171514_(82, 59).m_171481_(-2.9F, 6.6F, -2.1F, 4.2F, 4.8F, 4.2F)
				.m_171514_(53, 70).m_171481_(-2.4F, 11.2F, -1.5F, 3.2F, 3.2F, 3.0F),
				PartPose.m_171423_(-6.8F, -12.8F, 0.0F, 0.0F, 0.0F, 0.0F));

		body.m_171599_("left_arm", CubeListBuilder.m_171558_()
				.m_171514_(166, 43).m_171481_(-1.0F, -1.0F, -1.8F, 3.6F, 7.0F, 3.6F)
				.m_171514_(100, 59).m_171481_(-1.9F, 4.2F, -2.7F, 5.4F, 3.4F, 5.4F)
				.m_171514_(123, 59).m_171481_(-1.3F, 6.6F, -2.1F, 4.2F, 4.8F, 4.2F)
				.m_171514_(67, 70).m_171481_(-0.8F, 11.2F, -1.5F, 3.2F, 3.2F, 3.0F),
				PartPose.m_171423_(6.8F, -12.8F, 0.0F, 0.0F, 0.0F, 0.0F));

		// Pivot 12.8 below the arm's, inside the arm's lowest cube, which spans y 11.2 to 14.4.
		// The shaft runs from y −30 to 10, and the remaining cubes stack above −30.
		PartDefinition sceptre = rightArm.m_171599_("sceptre", CubeListBuilder.m_171558_()
				.m_171514_(0, 0).m_171481_(-0.55F, -30.0F, -0.55F, 1.1F, 40.0F, 1.1F)
				.m_171514_(186, 86).m_171481_(-0.85F, -22.0F, -0.85F, 1.7F, 1.2F, 1.7F)
				.m_171514_(194, 86).m_171481_(-0.85F, -8.0F, -0.85F, 1.7F, 1.2F, 1.7F)
				.m_171514_(202, 86).m_171481_(-0.85F, 4.0F, -0.85F, 1.7F, 1.2F, 1.7F)
				.m_171514_(44, 86).m_171481_(-0.4F, 10.0F, -0.4F, 0.8F, 3.0F, 0.8F)
				.m_171514_(83, 79).m_171481_(-1.8F, -32.2F, -1.8F, 3.6F, 2.2F, 3.6F)
				.m_171514_(99, 79).m_171481_(-1.4F, -37.0F, -1.4F, 2.8F, 2.8F, 2.8F)
				.m_171514_(210, 86).m_171481_(-0.6F, -36.2F, -0.6F, 1.2F, 1.2F, 1.2F)
				.m_171514_(143, 91).m_171481_(-2.4F, -35.8F, -0.3F, 4.8F, 0.4F, 0.6F)
				.m_171514_(112, 79).m_171481_(-0.3F, -35.8F, -2.4F, 0.6F, 0.4F, 4.8F)
				.m_171514_(152, 79).m_171481_(-0.5F, -43.0F, -0.5F, 1.0F, 3.8F, 1.0F)
				.m_171514_(61, 91).m_171481_(-1.8F, -41.6F, -0.3F, 3.6F, 1.0F, 0.6F),
				PartPose.m_171423_(-0.8F, 12.8F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The four cage bars sit on a radius of 2 (1.4142 = 2·0.7071) at 45°, 135°, 225° and 315°.
		// Each second rotation decreases by π/2, starting at −π/4.
		sceptre.m_171599_("cage0", CubeListBuilder.m_171558_()
				.m_171514_(81, 70).m_171481_(-0.25F, -5.6F, -0.25F, 0.5F, 5.6F, 0.5F),
				PartPose.m_171423_(1.4142F, -33.8F, 1.4142F, 0.0F, -0.7854F, 0.0F));

		sceptre.m_171599_("cage1", CubeListBuilder.m_171558_()
				.m_171514_(84, 70).m_171481_(-0.25F, -5.6F, -0.25F, 0.5F, 5.6F, 0.5F),
				PartPose.m_171423_(-1.4142F, -33.8F, 1.4142F, 0.0F, -2.3562F, 0.0F));

		sceptre.m_171599_("cage2", CubeListBuilder.m_171558_()
				.m_171514_(87, 70).m_171481_(-0.25F, -5.6F, -0.25F, 0.5F, 5.6F, 0.5F),
				PartPose.m_171423_(-1.4142F, -33.8F, -1.4142F, 0.0F, -3.9270F, 0.0F));

		sceptre.m_171599_("cage3", CubeListBuilder.m_171558_()
				.m_171514_(90, 70).m_171481_(-0.25F, -5.6F, -0.25F, 0.5F, 5.6F, 0.5F),
				PartPose.m_171423_(1.4142F, -33.8F, -1.4142F, 0.0F, -5.4978F, 0.0F));

		// Has no cubes. It is a pivot 22 up from root that m_6973_ rotates, carrying the eight
		// stars.
		PartDefinition orbit = root.m_171599_("orbit", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, -22.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		// The eight stars lie on a radius of 12.5 at 45° steps, with 8.8388 = 12.5·0.70711. Their
		// second rotation increases by π/4 per star, all share a third rotation of 0.7850, and
		// each has its own y offset.
		orbit.m_171599_("star0", CubeListBuilder.m_171558_()
				.m_171514_(49, 86).m_171481_(-0.3F, -1.6F, -0.3F, 0.6F, 3.2F, 0.6F)
				.m_171514_(71, 91).m_171481_(-1.6F, -0.3F, -0.3F, 3.2F, 0.6F, 0.6F),
				PartPose.m_171423_(12.5000F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7850F));

		orbit.m_171599_("star1", CubeListBuilder.m_171558_()
				.m_171514_(53, 86).m_171481_(-0.3F, -1.6F, -0.3F, 0.6F, 3.2F, 0.6F)
				.m_171514_(80, 91).m_171481_(-1.6F, -0.3F, -0.3F, 3.2F, 0.6F, 0.6F),
				PartPose.m_171423_(8.8388F, 1.9271F, 8.8388F, 0.0F, 0.7854F, 0.7850F));

		orbit.m_171599_("star2", CubeListBuilder.m_171558_()
				.m_171514_(57, 86).m_171481_(-0.3F, -1.6F, -0.3F, 0.6F, 3.2F, 0.6F)
				.m_171514_(89, 91).m_171481_(-1.6F, -0.3F, -0.3F, 3.2F, 0.6F, 0.6F),
				PartPose.m_171423_(0.0F, 1.0310F, 12.5000F, 0.0F, 1.5708F, 0.7850F));

		orbit.m_171599_("star3", CubeListBuilder.m_171558_()
				.m_171514_(61, 86).m_171481_(-0.3F, -1.6F, -0.3F, 0.6F, 3.2F, 0.6F)
				.m_171514_(98, 91).m_171481_(-1.6F, -0.3F, -0.3F, 3.2F, 0.6F, 0.6F),
				PartPose.m_171423_(-8.8388F, -1.3755F, 8.8388F, 0.0F, 2.3562F, 0.7850F));

		orbit.m_171599_("star4", CubeListBuilder.m_171558_()
				.m_171514_(65, 86).m_171481_(-0.3F, -1.6F, -0.3F, 0.6F, 3.2F, 0.6F)
				.m_171514_(107, 91).m_171481_(-1.6F, -0.3F, -0.3F, 3.2F, 0.6F, 0.6F),
				PartPose.m_171423_(-12.5000F, -1.7669F, 0.0F, 0.0F, 3.1416F, 0.7850F));

		orbit.m_171599_("star5", CubeListBuilder.m_171558_()
				.m_171514_(69, 86).m_171481_(-0.3F, -1.6F, -0.3F, 0.6F, 3.2F, 0.6F)
				.m_171514_(116, 91).m_171481_(-1.6F, -0.3F, -0.3F, 3.2F, 0.6F, 0.6F),
				PartPose.m_171423_(-8.8388F, 0.4302F, -8.8388F, 0.0F, 3.9270F, 0.7850F));

		orbit.m_171599_("star6", CubeListBuilder.m_171558_()
				.m_171514_(73, 86).m_171481_(-0.3F, -1.6F, -0.3F, 0.6F, 3.2F, 0.6F)
				.m_171514_(125, 91).m_171481_(-1.6F, -0.3F, -0.3F, 3.2F, 0.6F, 0.6F),
				PartPose.m_171423_(0.0F, 1.9971F, -12.5000F, 0.0F, 4.7124F, 0.7850F));

		orbit.m_171599_("star7", CubeListBuilder.m_171558_()
				.m_171514_(77, 86).m_171481_(-0.3F, -1.6F, -0.3F, 0.6F, 3.2F, 0.6F)
				.m_171514_(134, 91).m_171481_(-1.6F, -0.3F, -0.3F, 3.2F, 0.6F, 0.6F),
				PartPose.m_171423_(8.8388F, 0.6382F, -8.8388F, 0.0F, 5.4978F, 0.7850F));

		return LayerDefinition.m_171565_(meshdefinition, 256, 128);
	}

	/* Animation Application */
	private static final AnimationController animator = BossAnimations.createAnimationSet();

	/**
	 * Order matters. The per-part pass comes first, then the base pose computed from entity state,
	 * then the shared animator. Whatever the animator writes replaces the values set here for that
	 * frame.
	 */
	@Override
	public void m_6973_(@NotNull T entity, float limbSwing, float limbSwingAmount,
			float ageInTicks, float netHeadYaw, float headPitch) {
		// Applies m_233569_ to every part before any pose is set. The cape line below adds to its
		// field's current value instead of assigning it, so its result depends on this pass
		// running first.
		m_142109_().m_171331_().forEach(ModelPart::m_233569_);

		// Yields null for any entity that is not a SolvaneEntity. The next lines then fall back to
		// phase 0, not enraged, and later a shrink factor of 1.0.
		SolvaneEntity boss = entity instanceof SolvaneEntity e ? e : null;
		int phase = boss != null ? boss.getState() : 0;
		boolean enraged = boss != null && boss.isEclipse();
		// Enraged multiplies every time-driven motion below by 1.6. For example, ageInTicks 100
		// gives t = 160 when enraged and 100 otherwise.
		float speed = enraged ? 1.6F : 1.0F;
		float t = ageInTicks * speed;

		// Converts the degree input to radians. For example, 90 becomes about 1.5708.
		head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
		// Same conversion, then scaled to 40%. For example, a head pitch of 30° gives 0.5236 · 0.4
		// ≈ 0.2094.
		head.f_104203_ = headPitch * ((float) Math.PI / 180F) * 0.4F;

		// Phase 4 picks 0.20 and phase 6 picks 0.35; every other phase, including the fallback 0,
		// picks 0.05. The angle grows with t without wrapping: at t = 100 in phase 6 it is 35.
		float spin = phase == 4 ? 0.20F : phase == 6 ? 0.35F : 0.05F;
		crownOrbit.f_104204_ = t * spin;

		// Turns the eclipse at 0.008 per unit of t, so t = 1000 gives 8. Enraged reaches that at
		// ageInTicks 625, since 625 · 1.6 = 1000.
		eclipse.f_104205_ = t * 0.008F;
		// Stage 2 and above gives 1.3. A lower stage, or a null boss, gives 1.0.
		float shrink = boss != null && boss.getStage() >= 2 ? 1.3F : 1.0F;
		float waxWane = 1.0F + 0.04F * Mth.m_14031_(t * 0.1F);
		// Both scale fields get the same product, so the disk scales evenly in both directions. It
		// changes over time through waxWane and jumps when shrink changes.
		eclipse.f_233553_ = shrink * waxWane;
		eclipse.f_233554_ = shrink * waxWane;

		// Phases 4 and 6 spin the ring at 0.08 and 0.30 per t. Every other phase turns it slowly
		// the opposite way: at t = 50 the angle is −1.0.
		orbit.f_104204_ = phase == 4 ? t * 0.08F : phase == 6 ? t * 0.30F : -t * 0.02F;

		// Adds to whatever the field holds rather than assigning, relying on the pass at the top
		// of the method.
		cape.f_104203_ += 0.08F;

		// The arm values are plain assignments, so the arms return to this same pose every frame
		// before the animator runs.
		rightArm.f_104203_ = -0.35F;
		rightArm.f_104205_ = 0.12F;
		// Equal in size and opposite in sign to the right arm's −0.35 on the same field, with the
		// sceptre nested under that arm.
		sceptre.f_104203_ = 0.35F;
		leftArm.f_104203_ = -0.15F;
		leftArm.f_104205_ = -0.18F;

		if (entity != null) {
			// The animator is static, so every instance of this model shares it. It receives the
			// raw ageInTicks rather than t, so the enraged speed-up above does not apply to its
			// timing, and it receives the same phase used here.
			animator.animate(this, entity, phase, ageInTicks);
		}
	}
}
